/*
 * Removes dialog 3 on Radio83067 and shows the unable_to_get_track_info string as a long Toast.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio83067_UnableToGetTrackInfoRunnable implements Runnable {
	final Radio83067 radio;

	Radio83067_UnableToGetTrackInfoRunnable(final Radio83067 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
