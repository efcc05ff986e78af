/*
 * Runnable that removes the activity's dialog 3 and then shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio83037ErrorRunnable implements Runnable {
	final Radio83037 outer;

	Radio83037ErrorRunnable(Radio83037 audioactivity) {
		super();
		outer = audioactivity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
