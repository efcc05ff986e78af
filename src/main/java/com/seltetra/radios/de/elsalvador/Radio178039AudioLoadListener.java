/*
 * Passes a loaded TrackInfo2 for its AudioItem on to Radio178039.showTrackInfo. On an error it
 * stores the bad HTML in radio.lastBadHtml, but only for reasons -1 and -3; other reasons are
 * ignored.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio178039AudioLoadListener implements StreamInfoTask.AudioLoadListener {

	final Radio178039 radio;
	final AudioItem item;

	Radio178039AudioLoadListener(Radio178039 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 newTrackInfo) {
		radio.showTrackInfo(item, newTrackInfo);
	}

	@Override
	public final void onError(String badHtml, int reason) {
		switch (reason) {
		default:
			break;

		case -1: 
		case -3: 
			radio.lastBadHtml = badHtml;
			break;
		}
	}
}
