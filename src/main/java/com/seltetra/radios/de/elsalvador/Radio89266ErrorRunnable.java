/*
 * Closes Radio89266's dialog 3 and shows a long toast that the track info could not be fetched.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio89266ErrorRunnable implements Runnable {
	final Radio89266 outer;

	Radio89266ErrorRunnable(Radio89266 radio) {
		this.outer = radio;
	}

	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
