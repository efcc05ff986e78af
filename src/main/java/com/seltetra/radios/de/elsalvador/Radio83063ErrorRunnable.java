/*
 * Runnable that reports a failed track-info lookup on the Radio83063 activity: it removes dialog 3
 * and shows a long toast.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio83063ErrorRunnable implements Runnable {

    final Radio83063 radio;

    Radio83063ErrorRunnable(final Radio83063 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
