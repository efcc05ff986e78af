package com.seltetra.radios.de.elsalvador;

// -----------------------------------------------------------------------------------
// LISTENERS
// -----------------------------------------------------------------------------------

final class Radio249186AudioLoadListener implements StreamInfoTask.AudioLoadListener {
		Radio249186AudioLoadListener(Radio249186 radio, AudioItem item) { this.radio = radio; this.item = item; }
		final Radio249186 radio;
		final AudioItem item;

	@Override
	public final void onLoaded(TrackInfo2 info) { radio.showTrackInfo(item, info); }

	@Override
	public final void onError(String html, int reason) {
		// only these error codes carry the unparsable content
		switch (reason) {
		// Any other reason leaves lastBadHtml untouched, so it keeps the content from the last such
		// error.
		case StreamInfoTask.ERROR_BAD_STATUS_LINE:
		case StreamInfoTask.ERROR_NOT_STATUS_PAGE: radio.lastBadHtml = html; break;
		}
	}
}
