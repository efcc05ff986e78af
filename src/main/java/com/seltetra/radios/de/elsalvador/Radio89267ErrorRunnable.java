/*
 * Closes the getting-track-info progress dialog on radio and reports the failure in a long toast.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio89267ErrorRunnable implements Runnable {

	final Radio89267 radio;

	Radio89267ErrorRunnable(Radio89267 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(Radio89267.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
