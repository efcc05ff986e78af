/*
 * Runnable that removes the radio's dialog 3 and shows a long toast saying the track info could
 * not be obtained.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio83053ErrorRunnable implements Runnable
{
	final Radio83053 radio;

	Radio83053ErrorRunnable(final Radio83053 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog (3);
		Toast.makeText (this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();
	}
}
