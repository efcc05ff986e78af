package com.seltetra.radios.de.elsalvador;

final class Radio83038AudioLoadListener implements StreamInfoTask.AudioLoadListener {
	final Radio83038 radio;
	final AudioItem item;
	
	Radio83038AudioLoadListener(Radio83038 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackInfo) {
		radio.showTrackInfo(item, trackInfo);
		
	}

	@Override
	public final void onError(String html, int result) {
		// ERROR_BAD_STATUS_LINE falls through to ERROR_NOT_STATUS_PAGE, so both record the html in
		// lastBadHtml. 0 and all other codes are ignored.
		switch (result) {
		case StreamInfoTask.ERROR_BAD_STATUS_LINE :
			radio.lastBadHtml = html;
		case StreamInfoTask.ERROR_NOT_STATUS_PAGE :
			radio.lastBadHtml = html;
			break;
		case 0 :
		default :
			break;
		}	
	}

}
