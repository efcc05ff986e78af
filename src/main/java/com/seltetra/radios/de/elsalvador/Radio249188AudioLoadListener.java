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
	public final void onLoaded(TrackInfo2 info) {
		radio.showTrackInfo(this.audioItem, info);
	}
	
	@Override
	public final void onError(String html, int reason) {
		// Only a bad status line or a page that is not a status page is kept for display.
		switch (reason) {
		case StreamInfoTask.ERROR_BAD_STATUS_LINE:
		case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
			radio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
