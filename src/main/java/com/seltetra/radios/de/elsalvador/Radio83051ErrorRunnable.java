package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio83051ErrorRunnable implements Runnable
{
	Radio83051ErrorRunnable(Radio83051 radio)
	{
		this.radio = radio;
	}
	
	public final void run()
	{
		this.radio.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
	
	private Radio83051 radio;
}
