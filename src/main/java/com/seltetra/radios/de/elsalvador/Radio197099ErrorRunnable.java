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
        // Closes dialog 3. The 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
