package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast in place of the track-info dialog.
 */
final class Radio197024ErrorRunnable implements Runnable
{
	final Radio197024 radio;
	
	Radio197024ErrorRunnable(Radio197024 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
