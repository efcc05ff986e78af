package com.seltetra.radios.de.elsalvador;

final class Radio83059$15 implements TrackInfoFetcher.AudioLoadListener {

	final AudioItem item;

	Radio83059$15(final Radio83059 radio, final AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}

	// audio load callback methods
	@Override
	public final void onLoaded(final TrackInfo2 trackinfo) {
		outer.onTrackInfoLoaded(item, trackinfo);
		return;
	}

	@Override
	public final void onError(final String message, final int errorcode) {
		// Only error codes -1 and -3 store the message in trackInfoError; any other code is
		// ignored.
		if (errorcode == -1) {
			outer.trackInfoError = message;
		}
		else if (errorcode == -3) {
			outer.trackInfoError = message;
		}
		return;
	}


	final Radio83059 outer;
}
