/*
 * Closes the waiting dialog 3 on a Radio197104 screen and tells the user, in a long toast, that
 * track info could not be fetched.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio197104ErrorRunnable
implements Runnable {
    final Radio197104 activity;

    Radio197104ErrorRunnable(Radio197104 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
