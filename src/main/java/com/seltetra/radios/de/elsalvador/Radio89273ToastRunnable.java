/*
 * Removes dialog 3 from the owner and shows a long toast saying track info could not be fetched.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio89273ToastRunnable implements Runnable {

	private final Radio89273 owner;

	/* package */ Radio89273ToastRunnable(Radio89273 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
