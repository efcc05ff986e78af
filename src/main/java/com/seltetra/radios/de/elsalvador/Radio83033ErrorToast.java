/*
 * Runnable that closes dialog 3 on its owning Radio83033, then shows a long toast saying track
 * info could not be fetched.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio83033ErrorToast implements Runnable {
	private final Radio83033 owner;

	Radio83033ErrorToast(Radio83033 radio) {
		owner = radio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Dialog 3 is closed first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
