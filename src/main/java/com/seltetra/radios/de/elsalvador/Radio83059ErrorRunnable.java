/*
 * Runnable that removes dialog 3 on the radio and shows a long toast with the
 * unable_to_get_track_info string, leaving every track info field unchanged.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio83059ErrorRunnable implements Runnable {

	Radio83059ErrorRunnable(final Radio83059 radio) {
		outer = radio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(
			outer,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();
		return;
	}


	final Radio83059 outer;
}
