package com.seltetra.radios.de.elsalvador;

/**
 * Hands loaded track info to the activity and keeps the HTML of failed
 * lookups.
 */
final class Radio83044TrackInfoLoadListener implements StreamInfoTask.AudioLoadListener {
	final Radio83044 radio;
	final AudioItem item;

	Radio83044TrackInfoLoadListener(Radio83044 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(final String html, int errorType) {
		// Only error types -3 and -1 keep the HTML. Any other type returns and leaves lastBadHtml
		// as it was.
		if (errorType != StreamInfoTask.ERROR_BAD_STATUS_LINE && errorType != StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
			return;
		}
		radio.lastBadHtml = html;
	}
}
