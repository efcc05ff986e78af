/*
 * A Runnable that, when run, removes dialog 3 of Radio178040 and then shows a long toast saying
 * the track info could not be fetched.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio178040ErrorRunnable implements Runnable
{
	final Radio178040 radio;
	
	Radio178040ErrorRunnable(Radio178040 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
