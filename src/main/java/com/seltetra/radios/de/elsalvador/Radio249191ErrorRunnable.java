/*
 * Closes the dialog with id 3 on radio, then shows a long toast saying track info could not be
 * got.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio249191ErrorRunnable implements Runnable
{
	final Radio249191 radio;

	Radio249191ErrorRunnable(final Radio249191 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
