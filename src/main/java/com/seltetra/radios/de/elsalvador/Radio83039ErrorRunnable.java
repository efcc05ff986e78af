/*
 * Removes the radio's dialog 3 before showing the unable_to_get_track_info text as a long toast.
 * Meant to be posted as a Runnable.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

//---Handle definite failure to get track-info
final class Radio83039ErrorRunnable implements Runnable {

	final Radio83039 radio;

	Radio83039ErrorRunnable(Radio83039 radio) {
		this.radio = radio;
	}//init

	@Override
	public final void run()  {

		radio.removeDialog(3);

		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}//run

}
