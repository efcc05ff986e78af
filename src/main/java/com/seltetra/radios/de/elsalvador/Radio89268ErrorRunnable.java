package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio89268ErrorRunnable implements Runnable {

	final Radio89268 radio;

	Radio89268ErrorRunnable(Radio89268 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {

		// Closes dialog 3 and shows a toast saying the track info could not be fetched.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
