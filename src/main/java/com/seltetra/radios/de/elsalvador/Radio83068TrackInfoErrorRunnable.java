package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio83068TrackInfoErrorRunnable implements Runnable {
	final Radio83068 radio83068;
	Radio83068TrackInfoErrorRunnable(Radio83068 radio) {
		this.radio83068 = radio;
	}
	@Override
	public final void run() {
		// Removes dialog 3 and shows a long toast; no track info fields change.
		radio83068.removeDialog(3);
		Toast.makeText(radio83068, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
