/*
 * Ends a failed track info lookup on a Radio249185 screen. The activity passed in is also the
 * context for the long toast.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio249185ErrorRunnable implements Runnable
{
	final Radio249185 radio;

	Radio249185ErrorRunnable(Radio249185 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 before showing the failure toast.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
