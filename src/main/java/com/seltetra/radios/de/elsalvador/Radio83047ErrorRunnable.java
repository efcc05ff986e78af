/*
 * Posted work that removes dialog 3 from the Radio83047 activity and shows a long toast that track
 * info is unavailable.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio83047ErrorRunnable implements Runnable {


	final Radio83047 radio;

	Radio83047ErrorRunnable(Radio83047 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}

}
