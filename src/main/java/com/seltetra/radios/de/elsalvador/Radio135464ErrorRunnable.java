/*
 * Removes dialog 3 from its Radio135464 owner and then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio135464ErrorRunnable implements Runnable {
	
	final Radio135464 owner;
	
	Radio135464ErrorRunnable(Radio135464 radio){
		super();
		owner = radio;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
