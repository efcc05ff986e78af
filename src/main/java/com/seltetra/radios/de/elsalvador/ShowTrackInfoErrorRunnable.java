/*
 * Closes dialog 3 on the radio activity and shows a long toast saying that track info could not be
 * retrieved.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable
{
	final Radio197102 radio;

	ShowTrackInfoErrorRunnable (final Radio197102 radio) { this.radio = radio; }
	
	@Override public final void run()
	{
		radio.removeDialog (3);
		Toast.makeText (radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
