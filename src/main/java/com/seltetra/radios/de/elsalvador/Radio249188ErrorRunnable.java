/*
 * Reports a failed track info lookup: removes the dialog named by WAITING_TO_GET_TRACK_INFO_DIALOG
 * and shows a long unable_to_get_track_info toast.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio249188ErrorRunnable implements Runnable {
	private final Radio249188 radio;

	Radio249188ErrorRunnable(Radio249188 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(Radio249188.WAITING_TO_GET_TRACK_INFO_DIALOG);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
