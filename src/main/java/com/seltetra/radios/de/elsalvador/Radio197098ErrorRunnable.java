/*
 * On failure, removes dialog 3 of a Radio197098 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio197098ErrorRunnable implements Runnable {

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

   
    final Radio197098 radio;

    Radio197098ErrorRunnable(Radio197098 radio) {
		super();
        this.radio = radio;
    }
}
