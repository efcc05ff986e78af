package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio249185ErrorRunnable implements Runnable
{
	final /* synthetic */Radio249185 this$0;

	Radio249185ErrorRunnable(Radio249185 radio)
	{
		this$0 = radio;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 before showing the failure toast.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
