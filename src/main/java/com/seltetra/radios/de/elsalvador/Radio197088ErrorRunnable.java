package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio197088ErrorRunnable implements Runnable {

    final Radio197088 radio;

    @Override
    final public void run() {
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    Radio197088ErrorRunnable(Radio197088 radio) {
        this.radio = radio;
    }
}
