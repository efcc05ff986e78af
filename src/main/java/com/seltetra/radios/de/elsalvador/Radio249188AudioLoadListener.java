package com.seltetra.radios.de.elsalvador;

/**
 * Passes lookup results for one audio item to the activity. Errors never show anything; they only
 * update lastBadHtml.
 */
final class Radio249188AudioLoadListener implements StreamInfoTask.AudioLoadListener {
	private final Radio249188 radio;
	private final AudioItem audioItem;

	Radio249188AudioLoadListener(Radio249188 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackInfo) {
		radio.showTrackInfo(this.audioItem, trackInfo);
	}
	
	@Override
	public final void onError(String errorString, int error) {
		// Only error codes -3 and -1 are kept for display.
		switch (error) {
		case -3:
		case -1:
			radio.lastBadHtml = errorString;
			break;
		default:
			break;
		}
	}
}
