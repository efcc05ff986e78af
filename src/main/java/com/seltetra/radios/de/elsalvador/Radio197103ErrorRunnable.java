/*
 * Reports a failed track info lookup: removes dialog 3 of the activity, then shows a long toast
 * with the unable_to_get_track_info text.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio197103ErrorRunnable implements Runnable {
    final Radio197103 radio;

    Radio197103ErrorRunnable(Radio197103 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
