/*
 * Removes the radio's dialog 3, then shows the unable_to_get_track_info string as a long toast.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio83027ErrorRunnable implements Runnable {
	final Radio83027 radio;

	Radio83027ErrorRunnable(Radio83027 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
