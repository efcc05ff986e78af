/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, with the radio as
 * the toast's context.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	
	// Members
	final Radio135465 radio;
	
	// Constructors
	UnableToGetTrackInfoRunnable(Radio135465 radio) {
		super();
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
