/*
 * Receives the outcome of a stream info load for one audio item, passing loaded track info to
 * Radio89266 for display or keeping the returned HTML after status-page errors.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio89266AudioLoadListener implements StreamInfoTask.AudioLoadListener {
	final Radio89266 outer;
	final AudioItem audioItem;

	Radio89266AudioLoadListener(Radio89266 radio, AudioItem audioItem) {
		this.outer = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackInfo) {
		this.outer.showTrackInfo(this.audioItem, trackInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes ERROR_NOT_STATUS_PAGE and ERROR_BAD_STATUS_LINE record the HTML. Any other
		// code is ignored.
		switch (errorCode) {
		case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
		case StreamInfoTask.ERROR_BAD_STATUS_LINE:
			// Each such error overwrites the previous lastBadHtml, and onLoaded never clears it.
			this.outer.lastBadHtml = html;
			break;
		}
	}
}
