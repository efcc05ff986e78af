/*
 * Closes dialog 3 and shows a long toast when track info could not be fetched.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio83068TrackInfoErrorRunnable implements Runnable {
	final Radio83068 radio;
	Radio83068TrackInfoErrorRunnable(Radio83068 radio) {
		this.radio = radio;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
