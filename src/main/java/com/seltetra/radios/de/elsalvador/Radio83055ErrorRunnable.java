package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

/** Callback for when an item's track info could not be resolved, and should now be shown. */
final class Radio83055ErrorRunnable implements Runnable {

	final Radio83055 owner;

	/** Construct a new runnable.
	 * @param radioDisplayActivity The activity to show the error in.
	 */
	Radio83055ErrorRunnable(final Radio83055 radioDisplayActivity) {
		owner = radioDisplayActivity;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed before the toast, which uses the activity as its context.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
