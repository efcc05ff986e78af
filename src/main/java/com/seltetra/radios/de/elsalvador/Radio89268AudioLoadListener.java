/*
 * Receives the outcome of a stream-info lookup for one item of a Radio89268 screen. A loaded track
 * goes on to showTrackInfo, and for two failure kinds the returned page is kept in lastBadHtml.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio89268AudioLoadListener implements StreamInfoTask.AudioLoadListener {

	final Radio89268 radio;
	final AudioItem item;

	Radio89268AudioLoadListener(Radio89268 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackInfo2 track) {

		radio.showTrackInfo(item, track);
	}
	
	@Override
	public final void onError(String html, int failType) {

		// Only these two failure codes keep the returned page
		if (failType != StreamInfoTask.ERROR_BAD_STATUS_LINE && failType != StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
			return;
		}
		radio.lastBadHtml = html;
	}
}
