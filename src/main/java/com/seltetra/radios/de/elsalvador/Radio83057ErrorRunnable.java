/*
 * Reports a failed track-info lookup on the Radio83057 activity by removing dialog 3 and showing a
 * long toast.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio83057ErrorRunnable
   implements Runnable
{

   Radio83057ErrorRunnable (Radio83057 radio)
   {
      this.radio  = radio;
   }
   @Override
   public final void run ()
   {
      radio.removeDialog (3);
      Toast.makeText (radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();
   }
   final Radio83057 radio;
}
