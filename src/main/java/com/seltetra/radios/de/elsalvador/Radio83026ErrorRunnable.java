/*
 * Closes dialog 3 on the outer object and shows a long toast saying track info could not be
 * fetched.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio83026ErrorRunnable implements Runnable {

	final Radio83026 outer;
	
	Radio83026ErrorRunnable(Radio83026 radio) {
		outer = radio;		
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
