package com.seltetra.radios.de.elsalvador;

final class Radio83041AudioLoadListener implements StreamInfoTask.AudioLoadListener {
	private final AudioItem item;
	private final Radio83041                              radio;

	Radio83041AudioLoadListener(Radio83041 radio, AudioItem item) {
		this.radio    = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 result) {
		this.radio.loadTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only error codes -3 and -1 record the message on the radio; any other code is dropped
		// without effect.
		if (code != -3 && code != -1) {
			return;
		}
		radio.lastBadHtml = message;
	}
}
