package com.seltetra.radios.de.elsalvador;

final class Radio83026AudioLoadListener implements StreamInfoTask.AudioLoadListener {

	final Radio83026 outer;
	final AudioItem item;
	
	Radio83026AudioLoadListener(Radio83026 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}
	
	@Override
	public final void onLoaded(TrackInfo2 trackInfo2) {
		// Passes along the item captured when this listener was created.
		outer.showTrackInfo(item, trackInfo2);
	}

	@Override
	public final void onError(String error, int errorCode) {
		// Only error codes -3 and -1 are kept
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		// Only the message is kept, and it overwrites any earlier one.
		outer.lastBadHtml = error;
	}
}
