/*
 * Removes the radio screen's track-info progress dialog, then shows a long toast saying the track
 * info could not be obtained.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio89274ErrorRunnable implements Runnable {


	Radio89274ErrorRunnable(Radio89274 radio) {
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(Radio89274.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio89274 radio;
}
