/*
 * When run, closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio197032ErrorRunnable implements Runnable {
    /**
     * Serves both as the toast's Context and as the owner of dialog 3.
     */
    final Radio197032 radio;

    Radio197032ErrorRunnable(Radio197032 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before a long toast.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
