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
		// -3 falls through to -1, so both record the html in lastBadHtml. 0 and all other codes
		// are ignored.
		switch (result) {
		case -3 :
			radio.lastBadHtml = html;
		case -1 :
			radio.lastBadHtml = html;
			break;
		case 0 :
		default :
			break;
		}	
	}

}
