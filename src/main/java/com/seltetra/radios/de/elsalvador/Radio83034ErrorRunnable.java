/*
 * Closes the radio's dialog 3, then shows the unable_to_get_track_info text as a long toast when
 * run as a posted Runnable.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio83034ErrorRunnable implements Runnable {
	final Radio83034 radio;

	Radio83034ErrorRunnable(final Radio83034 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
