/*
 * Closes dialog 3 on Radio197030 and shows the unable_to_get_track_info string as a long toast.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio197030ToastRunnable implements Runnable {
	final Radio197030 radio;

	Radio197030ToastRunnable(final Radio197030 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
