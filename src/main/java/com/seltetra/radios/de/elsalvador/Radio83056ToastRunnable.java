/*
 * Holds only the Radio83056 instance, which is used both to remove the dialog and as the toast's
 * Context.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast.
 */
final class Radio83056ToastRunnable implements Runnable {
   private final Radio83056 radio;

   Radio83056ToastRunnable(Radio83056 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
