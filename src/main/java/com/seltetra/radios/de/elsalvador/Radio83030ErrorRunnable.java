/*
 * Removes dialog 3 on the owner, then shows a long toast saying the track info could not be
 * fetched.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio83030ErrorRunnable
	implements Runnable
{
	/**
	 * Also passed to the toast as its Context.
	 */
	final Radio83030 owner;
	
	Radio83030ErrorRunnable(Radio83030 radio)
	{
		owner = radio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
