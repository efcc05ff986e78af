/*
 * Removes dialog 3 from the radio and shows the unable_to_get_track_info string as a long toast.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Radio197031 radio;

    TrackInfoErrorTask(Radio197031 radio) {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);

        Toast.makeText(
            radio, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG
        ).show();
    }
}
