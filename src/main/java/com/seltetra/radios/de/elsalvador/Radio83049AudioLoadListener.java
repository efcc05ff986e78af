/*
 * Passes the result of a stream-info load for one item to its Radio83049 activity: loaded info
 * goes to showTrackInfo, and the page text of the two status-page errors is stored in lastBadHtml,
 * while other errors are ignored.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83049AudioLoadListener implements StreamInfoTask.AudioLoadListener {
	final Radio83049 radio;
	final AudioItem item;

	Radio83049AudioLoadListener(final Radio83049 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackInfo2 trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String badHtml, int currentErrorReported) {
		if (currentErrorReported == StreamInfoTask.ERROR_BAD_STATUS_LINE
				|| currentErrorReported == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
			radio.lastBadHtml = badHtml;
		}
	}
}
