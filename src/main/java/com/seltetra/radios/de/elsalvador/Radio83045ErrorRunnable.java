/*
 * Posted work that removes dialog 3 from the Radio83045 activity, then shows a long toast saying
 * track info could not be obtained.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio83045ErrorRunnable implements Runnable {
	final Radio83045 radio;

	Radio83045ErrorRunnable(Radio83045 radioParam) {
		radio = radioParam;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
