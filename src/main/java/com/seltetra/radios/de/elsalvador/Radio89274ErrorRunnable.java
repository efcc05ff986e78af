package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio89274ErrorRunnable implements Runnable {


	Radio89274ErrorRunnable(Radio89274 radio) {
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// The duration value 1 is Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio89274 radio;
}
