/*
 * Removes dialog 3 from radio, then shows a long toast saying the track info could not be
 * obtained.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio197022ErrorRunnable
  implements Runnable
{
  /**
   * The same object is used for the dialog removal and as the toast's context.
   */
  final Radio197022 radio;
  
  Radio197022ErrorRunnable(Radio197022 radio)
  {
    this.radio = radio;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
