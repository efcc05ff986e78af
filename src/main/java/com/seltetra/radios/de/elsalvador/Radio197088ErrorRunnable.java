/*
 * When run, this removes dialog 3 from its Radio197088 and shows a long toast saying track info
 * could not be fetched.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio197088ErrorRunnable implements Runnable {

    final Radio197088 radio;

    @Override
    final public void run() {
        radio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio197088ErrorRunnable(Radio197088 radio) {
        this.radio = radio;
    }
}
