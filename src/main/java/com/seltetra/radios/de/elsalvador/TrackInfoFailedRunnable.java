package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

/** Hides the progress dialog and shows a toast that the track info
 *  could not be retrieved. */
final class TrackInfoFailedRunnable implements Runnable {
	final Radio197023 radio;

	TrackInfoFailedRunnable(final Radio197023 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first. No track info dialog is shown in this path, only the toast.
		radio.removeDialog(3);
		Toast.makeText(
				radio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG
		).show();
	}
}
