package com.seltetra.radios.de.elsalvador;

// -----------------------------------------------------------------------------------
// LISTENERS
// -----------------------------------------------------------------------------------

final class Radio249186AudioLoadListener implements StreamInfoTask.AudioLoadListener {
		Radio249186AudioLoadListener(Radio249186 radio249186, AudioItem item) { outer = radio249186; this.item = item; }
		final Radio249186 outer;
		final AudioItem item;

	@Override
	public final void onLoaded(TrackInfo2 trackInfo2) { outer.showTrackInfo(item, trackInfo2); }

	@Override
	public final void onError(String badHtml, int error) {
		// only these error codes carry the unparsable content
		switch (error) {
		// Any other code leaves lastBadHtml untouched, so it keeps the content from the last -1 or
		// -3 error.
		case -3:
		case -1: outer.lastBadHtml = badHtml; break;
		}
	}
}
