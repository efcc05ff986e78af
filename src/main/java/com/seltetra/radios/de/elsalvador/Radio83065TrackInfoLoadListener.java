package com.seltetra.radios.de.elsalvador;

final class Radio83065TrackInfoLoadListener implements StreamInfoTask.AudioLoadListener {

	final Radio83065 radio;
	final AudioItem item;
	
	Radio83065TrackInfoLoadListener(Radio83065 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackInfo2 trackInfo) {
		this.radio.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String html, int error) {
    	// Only error codes ERROR_BAD_STATUS_LINE and ERROR_NOT_STATUS_PAGE keep the returned HTML;
    	// other errors change nothing.
    	if (error == StreamInfoTask.ERROR_BAD_STATUS_LINE || error == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
    		this.radio.lastBadHtml = html;
    	}
	}
}
