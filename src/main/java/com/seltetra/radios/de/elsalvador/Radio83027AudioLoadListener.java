package com.seltetra.radios.de.elsalvador;

final class Radio83027AudioLoadListener implements StreamInfoTask.AudioLoadListener {
	final Radio83027 radio;
	final AudioItem item;

	Radio83027AudioLoadListener(Radio83027 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackInfo2) {
		radio.showTrackInfo(item, trackInfo2);
	}
	@Override
	public final void onError(String html, int reason) {
		// Only codes ERROR_BAD_STATUS_LINE and ERROR_NOT_STATUS_PAGE keep the message in
		// radio.lastBadHtml. All other codes are ignored.
		switch (reason) {
		default:
			break;
		case StreamInfoTask.ERROR_BAD_STATUS_LINE:
		case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
			radio.lastBadHtml = html;
			break;
		}
	}
}
