/*
 * Forwards a stream info lookup's result for one item to radio: a loaded track goes to
 * radio.showTrackInfo with that item, and two error codes store the returned page in
 * radio.lastBadHtml.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio89267AudioLoadListener implements StreamInfoTask.AudioLoadListener {

	final Radio89267 radio;
	final AudioItem item;

	Radio89267AudioLoadListener(Radio89267 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 track) {
		radio.showTrackInfo(this.item, track);
	}

	/**
	 * Only error codes ERROR_BAD_STATUS_LINE and ERROR_NOT_STATUS_PAGE keep the html; other errors
	 * are dropped.
	 */
	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == StreamInfoTask.ERROR_BAD_STATUS_LINE || errorCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE)
		{
			// Overwrites any page stored earlier.
			this.radio.lastBadHtml = html;
		}
	}
}
