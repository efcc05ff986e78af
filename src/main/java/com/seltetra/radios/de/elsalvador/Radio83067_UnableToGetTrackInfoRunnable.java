package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio83067_UnableToGetTrackInfoRunnable implements Runnable {
	final Radio83067 this$0;

	Radio83067_UnableToGetTrackInfoRunnable(final Radio83067 this$0) {
		super();
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		// Only removes dialog 3 and shows a long toast. No track info fields are reset.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
