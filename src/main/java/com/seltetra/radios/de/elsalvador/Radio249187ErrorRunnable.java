package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Radio249187ErrorRunnable implements Runnable {
    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio249187 outer;;

    Radio249187ErrorRunnable(Radio249187 radio249187) {
        super();
        outer = radio249187;
    }
}
