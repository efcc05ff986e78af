package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio89267ErrorRunnable implements Runnable {

	final Radio89267 radio;

	Radio89267ErrorRunnable(Radio89267 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
}
