/*
 * Removes dialog 3 from the Radio83058 activity and shows a long toast saying track info could not
 * be fetched.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio83058UnableToGetInfo implements Runnable {
    private final Radio83058 radio;

    Radio83058UnableToGetInfo(final Radio83058 radio) {
        this.radio = radio;
    }

    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
