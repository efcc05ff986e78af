/*
 * Closes the activity's dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio83049ErrorRunnable implements Runnable {
	final Radio83049 radio;

	Radio83049ErrorRunnable(Radio83049 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
