package com.seltetra.radios.de.elsalvador;

final class Radio83059AudioLoadListener implements StreamInfoTask.AudioLoadListener {

	final AudioItem item;

	Radio83059AudioLoadListener(final Radio83059 radio, final AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}

	// audio load callback methods
	@Override
	public final void onLoaded(final TrackInfo2 trackinfo) {
		outer.showTrackInfo(item, trackinfo);
		return;
	}

	@Override
	public final void onError(final String message, final int errorcode) {
		// Only error codes -1 and -3 store the message in lastBad7Html; any other code is
		// ignored.
		if (errorcode == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
			outer.lastBad7Html = message;
		}
		else if (errorcode == StreamInfoTask.ERROR_BAD_STATUS_LINE) {
			outer.lastBad7Html = message;
		}
		return;
	}


	final Radio83059 outer;
}
