/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying the track info could not
 * be got.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio197093_TrackInfoFailedTask implements Runnable
{
	private final Radio197093 owner;

	Radio197093_TrackInfoFailedTask(final Radio197093 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
