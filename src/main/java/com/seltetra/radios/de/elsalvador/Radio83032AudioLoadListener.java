package com.seltetra.radios.de.elsalvador;

final class Radio83032AudioLoadListener implements StreamInfoTask.AudioLoadListener {

	final Radio83032 radio;
	final AudioItem item;

	Radio83032AudioLoadListener(Radio83032 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackInfo2) {
		radio.showTrackInfo(item, trackInfo2);
	}

	@Override
	public final void onError(String html, int requestState) {
		// Both ERROR_BAD_STATUS_LINE and ERROR_NOT_STATUS_PAGE store the html, since
		// ERROR_BAD_STATUS_LINE falls through. Any other state leaves lastBadHtml unchanged.
		switch (requestState) {
			case StreamInfoTask.ERROR_BAD_STATUS_LINE:
			case StreamInfoTask.ERROR_NOT_STATUS_PAGE: radio.lastBadHtml = html;
		}
	}
}
