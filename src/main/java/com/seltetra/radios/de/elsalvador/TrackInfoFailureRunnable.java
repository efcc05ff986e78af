package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

/**
 * Runnable that reports that the track info could not be obtained.
 */
final class TrackInfoFailureRunnable implements Runnable {

	private final Radio197091 owner;

	TrackInfoFailureRunnable(Radio197091 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first, then only a long toast is shown. No track dialog is opened.
		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
