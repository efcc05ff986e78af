/*
 * Reports a failed track info lookup on a Radio249189 screen: it closes waiting dialog 3 and shows
 * a long toast.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio249189ErrorRunnable
	implements Runnable
{

	final Radio249189 radio;

	Radio249189ErrorRunnable(Radio249189 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
