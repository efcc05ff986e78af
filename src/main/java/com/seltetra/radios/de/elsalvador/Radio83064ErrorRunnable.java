/*
 * Runnable that reports a failed track-info lookup on the Radio83064 activity: it removes dialog 3
 * and shows a long toast.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio83064ErrorRunnable implements Runnable {
    final Radio83064 radio;

    Radio83064ErrorRunnable(Radio83064 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
