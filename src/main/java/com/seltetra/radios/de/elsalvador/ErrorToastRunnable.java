package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
    final Radio83052 radio;

    ErrorToastRunnable(Radio83052 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        int messageId = R.string.unable_to_get_track_info;
        // 1 is the value of Toast.LENGTH_LONG.
        int duration = 1;
        Toast.makeText(radio, messageId, duration).show();
    }
}
