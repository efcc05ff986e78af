/*
 * Removes Radio197028's retrieval dialog and shows a long toast saying the track info could not be
 * got.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio197028ErrorRunnable implements Runnable {
	
	final Radio197028 radio;
	
	Radio197028ErrorRunnable(Radio197028 radio_) {
		radio = radio_;
	}

	@Override
	public final void run() {
		// Dialog 3 is the retrieving-track-info dialog.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
	
}
