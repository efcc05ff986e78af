package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. Track fields and showingTrackInfo are left unchanged.
 */
final class Radio249190TrackInfoErrorTask implements Runnable {
    final Radio249190 radio;

    Radio249190TrackInfoErrorTask(Radio249190 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
