/*
 * Closes progress dialog 3 on the activity and shows a long toast saying track info could not be
 * obtained, with no info dialog following.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio89269ErrorRunnable implements Runnable {
   final Radio89269 activity;

   Radio89269ErrorRunnable(Radio89269 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
