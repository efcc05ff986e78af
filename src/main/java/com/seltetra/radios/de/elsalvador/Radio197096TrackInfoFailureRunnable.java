/*
 * Removes dialog 3 on the given Radio197096 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio197096TrackInfoFailureRunnable implements Runnable {
	Radio197096TrackInfoFailureRunnable(Radio197096 context) {
		this.context = context;
	}

	final Radio197096 context;

	@Override
	public final void run() {
		context.removeDialog(3);
		Toast.makeText(context, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
;
