/*
 * Runnable that removes the radio's dialog 3 and then shows a long toast saying the track info
 * could not be got.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio197018ErrorRunnable implements Runnable {
	final Radio197018 radio;

	Radio197018ErrorRunnable(Radio197018 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// Shows the failure toast.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
