package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio83047ErrorRunnable implements Runnable {


	final /* synthetic */ Radio83047 radio83047Radio_AudioService;

	Radio83047ErrorRunnable(Radio83047 radio) {
		radio83047Radio_AudioService = radio;
	}

	/**
	 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
	 */
	@Override
	public final void run() {
		radio83047Radio_AudioService.removeDialog(3);
		Toast.makeText(radio83047Radio_AudioService, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}

}
