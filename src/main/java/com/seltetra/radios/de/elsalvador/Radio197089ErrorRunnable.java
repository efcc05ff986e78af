package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that track info is unavailable.
 */
final class Radio197089ErrorRunnable implements Runnable {
    final Radio197089 radio;

    Radio197089ErrorRunnable(Radio197089 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
