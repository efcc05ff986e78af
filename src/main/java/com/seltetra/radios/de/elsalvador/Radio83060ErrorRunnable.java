/*
 * Runnable that reports a failed track-info lookup on the Radio83060 activity: it removes dialog 3
 * and shows a long toast.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio83060ErrorRunnable implements Runnable {
    Radio83060ErrorRunnable(Radio83060 radio) {
        this.radio = radio;
    }

    private final Radio83060 radio;

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
