/*
 * Runnable for a failed lookup: it removes dialog 3 and shows a long toast, leaving the track info
 * fields and showingTrackInfo untouched.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio83040ErrorRunnable implements Runnable {
    final Radio83040 outer;

    Radio83040ErrorRunnable(Radio83040 radio) {
        super();
        this.outer = radio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
