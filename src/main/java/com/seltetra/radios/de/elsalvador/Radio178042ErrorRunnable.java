/*
 * Closes dialog 3 and tells the user in a long toast that track info could not be fetched; no info
 * dialog follows.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio178042ErrorRunnable implements Runnable {
    final Radio178042 radio;
    
    Radio178042ErrorRunnable(Radio178042 radio) {
		this.radio = radio;
	}

    @Override
    public final void run() {
    	radio.removeDialog(3);
        Toast.makeText(radio,
        	R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    } // End method run
}
