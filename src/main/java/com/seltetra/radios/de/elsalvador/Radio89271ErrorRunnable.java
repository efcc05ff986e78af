/*
 * Run as a Runnable, it removes dialog 3 and then shows a long unable_to_get_track_info toast on
 * the activity.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio89271ErrorRunnable implements Runnable {
    final Radio89271 radio;

    Radio89271ErrorRunnable(Radio89271 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
