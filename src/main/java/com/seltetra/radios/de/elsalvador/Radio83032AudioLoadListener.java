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
	public final void onError(String url, int requestState) {
		// Both -3 and -1 store the url, since -3 falls through. Any other state leaves lastBadHtml
		// unchanged.
		switch (requestState) {
			case -3:
			case -1: radio.lastBadHtml = url;
		}
	}
}
