/*
 * Posted Runnable that closes the radio's dialog 3 and shows the unable_to_get_track_info message
 * as a long toast.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio83041ErrorRunnable implements Runnable {
	private final Radio83041 radio;

	Radio83041ErrorRunnable(Radio83041 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
