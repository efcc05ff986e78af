package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable
{
	final Radio197102 r;

	ShowTrackInfoErrorRunnable (final Radio197102 radio) { r = radio; }
	
	/**
	 * Closes dialog 3, then shows a long toast.
	 */
	@Override public final void run()
	{
		r.removeDialog (3);
		Toast.makeText (r, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
