package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio197027ErrorRunnable implements java.lang.Runnable {

	final Radio197027 radio;

	Radio197027ErrorRunnable(final Radio197027 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
