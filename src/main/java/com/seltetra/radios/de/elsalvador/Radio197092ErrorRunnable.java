/*
 * Removes dialog 3 of the outer Radio197092, then shows the unable_to_get_track_info string in a
 * long toast.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

	final class Radio197092ErrorRunnable implements Runnable
	{
		final Radio197092 outer;
		
		Radio197092ErrorRunnable(Radio197092 outer)
		{
			this.outer = outer;
		}
		
		@Override
		public final void run()
		{
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
