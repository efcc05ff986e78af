/*
 * Forwards the outcome of one item's stream info lookup to a Radio197018 screen. Loaded info goes
 * to showTrackInfo together with the item, and an error can at most record its text in
 * lastBadHtml.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197018AudioLoadListener implements StreamInfoTask.AudioLoadListener {
	final Radio197018 radio;
	final AudioItem item;

	Radio197018AudioLoadListener(Radio197018 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackInfo2 trackInfo2) {
		radio.showTrackInfo(item, trackInfo2);
		return;
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -1 and -3 keep the response text
		switch(errorCode) {
		default:
			return;
		case -1:
		case -3:
		}
		// Reached only by falling through the empty -1 and -3 case group; every other code has
		// already returned.
		radio.lastBadHtml = html;
	}
}
