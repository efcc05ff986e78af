/*
 * A Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio83044TrackInfoErrorTask implements Runnable {
	final Radio83044 radio;

	Radio83044TrackInfoErrorTask(Radio83044 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
