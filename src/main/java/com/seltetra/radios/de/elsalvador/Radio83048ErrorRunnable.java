/*
 * Removes dialog 3 from the Radio83048 activity, then shows a long toast that track info could not
 * be obtained; the activity is set once in the constructor.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio83048ErrorRunnable
        implements Runnable {

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }

    final Radio83048 radio;

    Radio83048ErrorRunnable(Radio83048 radio) {
        this.radio = radio;
    }
}
