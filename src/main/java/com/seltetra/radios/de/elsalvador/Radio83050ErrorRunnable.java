/*
 * Runnable that, when run, closes the owner's dialog 3 and shows a long toast saying track info
 * could not be fetched.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio83050ErrorRunnable implements Runnable {

    private final Radio83050 owner;

    Radio83050ErrorRunnable (Radio83050 owner) {
    	this.owner = owner;
    }
    
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
    
}
