/*
 * Closes dialog 3 of the radio, then shows a long toast saying the track info could not be
 * fetched.
 */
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
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	private Radio83051 radio;
}
