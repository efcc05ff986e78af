package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio89268ErrorRunnable implements Runnable {

	final Radio89268 radio;

	Radio89268ErrorRunnable(Radio89268 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {

		// Closes GETTING_TRACK_INFO_DIALOG and shows a toast saying the track info could not be fetched.
		radio.removeDialog(Radio89268.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
