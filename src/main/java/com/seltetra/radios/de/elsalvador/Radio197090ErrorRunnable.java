package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio197090ErrorRunnable implements Runnable {
    final Radio197090 radio;

    Radio197090ErrorRunnable(Radio197090 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Closes dialog 3 before the message. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
