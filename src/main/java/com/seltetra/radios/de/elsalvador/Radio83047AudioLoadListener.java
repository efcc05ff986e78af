/*
 * Hands a stream info result for one item to Radio83047's showTrackInfo, and keeps the page text
 * when one of two error codes is reported.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83047AudioLoadListener implements StreamInfoTask.AudioLoadListener {


	final Radio83047 radio;
	final AudioItem item;

	Radio83047AudioLoadListener(Radio83047 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackInfo2) {
		radio.showTrackInfo(item, trackInfo2);

	}

	@Override
	public final void onError(String html, int errorCode) {
		// Both listed codes fall through to one store in lastBadHtml; every other code is ignored.
		switch (errorCode) {
		case StreamInfoTask.ERROR_BAD_STATUS_LINE:
		case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
			radio.lastBadHtml = html;
			break;
		default:
			break;
		}		
	}

}
