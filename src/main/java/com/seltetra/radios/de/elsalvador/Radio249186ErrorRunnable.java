/*
 * Closes the waiting dialog 3 on a Radio249186 screen, then shows a long toast saying track info
 * failed.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio249186ErrorRunnable implements Runnable {
		Radio249186ErrorRunnable(Radio249186 radio) { this.radio = radio; }
		final Radio249186 radio;
		
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
