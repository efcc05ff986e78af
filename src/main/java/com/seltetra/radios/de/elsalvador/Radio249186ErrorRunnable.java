package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio249186ErrorRunnable implements Runnable {
		Radio249186ErrorRunnable(Radio249186 radio249186) { outer = radio249186; }
		final Radio249186 outer;
		
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
