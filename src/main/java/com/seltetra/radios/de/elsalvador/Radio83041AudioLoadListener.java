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
		// Only error codes ERROR_BAD_STATUS_LINE and ERROR_NOT_STATUS_PAGE record the message on
		// the radio; any other code is dropped without effect.
		if (code != StreamInfoTask.ERROR_BAD_STATUS_LINE && code != StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
			return;
		}
		radio.lastBadHtml = message;
	}
}
