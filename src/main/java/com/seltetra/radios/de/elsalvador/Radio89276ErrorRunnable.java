/*
 * Closes dialog 3 on a Radio89276 screen and shows a long toast saying its track info could not be
 * got.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio89276ErrorRunnable implements Runnable {
	private final Radio89276 radio;

	Radio89276ErrorRunnable(Radio89276 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
