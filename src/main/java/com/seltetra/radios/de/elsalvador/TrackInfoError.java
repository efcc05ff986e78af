/*
 * Closes dialog 3 on the Radio83065 activity and shows a long toast saying the track info could
 * not be obtained.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class TrackInfoError implements Runnable {

	final Radio83065 radio;
	
	TrackInfoError(Radio83065 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
