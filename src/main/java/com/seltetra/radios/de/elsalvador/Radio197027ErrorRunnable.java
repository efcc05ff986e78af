/*
 * Removes dialog 3 from the radio and shows a long toast saying that track info could not be got.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio197027ErrorRunnable implements Runnable {

	final Radio197027 radio;

	Radio197027ErrorRunnable(final Radio197027 radio)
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
