/*
 * Failure path for the track info lookup: it removes dialog 3 and shows a long toast instead of
 * opening dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio83036TrackInfoErrorRunnable implements Runnable {

	final Radio83036 activity;

	Radio83036TrackInfoErrorRunnable(Radio83036 radio) {

		activity = radio;

	}


	@Override
	public final void run() {

		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}

}
