/*
 * A Runnable that closes the radio's dialog 3 and then shows the unable_to_get_track_info string
 * in a long toast.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio83043ErrorRunnable implements Runnable {


    final Radio83043 radio;

    Radio83043ErrorRunnable(Radio83043 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
