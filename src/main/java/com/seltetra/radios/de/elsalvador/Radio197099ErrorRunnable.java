/*
 * Failure path for a track-info lookup: dismisses dialog 3 and shows a long toast, leaving every
 * track field as it was.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio197099ErrorRunnable implements Runnable {
    final Radio197099 radio;

    Radio197099ErrorRunnable(Radio197099 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
