/*
 * Closes dialog 3 on the given activity, then shows a long toast that track info could not be
 * fetched; the Toast needs a Looper thread.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio197094ErrorRunnable implements Runnable {
    final Radio197094 radio;

    Radio197094ErrorRunnable(Radio197094 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Dismisses dialog 3.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
