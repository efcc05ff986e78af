/*
 * Removes dialog 3 on Radio197089 and shows a long toast with the unable_to_get_track_info string.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio197089ErrorRunnable implements Runnable {
    final Radio197089 radio;

    Radio197089ErrorRunnable(Radio197089 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Passing radio as the first argument requires Radio197089 to be an Android Context.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
