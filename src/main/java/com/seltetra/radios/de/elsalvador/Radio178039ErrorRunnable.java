/*
 * Removes dialog 3 from its Radio178039 and then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio178039ErrorRunnable implements Runnable {

	final Radio178039 radio;

	Radio178039ErrorRunnable(Radio178039 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
