/*
 * When run, this removes dialog 3 from its Radio197090 and shows a long toast that track info is
 * unavailable. The activity also serves as the toast's Context.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio197090ErrorRunnable implements Runnable {
    final Radio197090 radio;

    Radio197090ErrorRunnable(Radio197090 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Closes dialog 3 before the message.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
