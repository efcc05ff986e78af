/*
 * Reports a failed track info lookup by removing the activity's dialog 3 and showing a long
 * unable_to_get_track_info toast.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio249187ErrorRunnable implements Runnable {
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio249187 radio;;

    Radio249187ErrorRunnable(Radio249187 radio) {
        super();
        this.radio = radio;
    }
}
