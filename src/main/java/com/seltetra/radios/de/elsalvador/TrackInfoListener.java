package com.seltetra.radios.de.elsalvador;

final class TrackInfoListener implements StreamInfoTask.AudioLoadListener {
	
	// Members
	final Radio135465 radio;
	final AudioItem item;	
	
	// Constructors
	TrackInfoListener(Radio135465 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 info) {
		radio.onTrackInfoLoaded(item, info);
	}

	@Override
	public final void onError(String data, int status) {
		// Only statuses -3 and -1 keep the raw data in lastBadHtml; any other status is ignored.
		switch (status) {
		case -3:
		case -1:
			radio.lastBadHtml = data;
			break;
		}
	}
}
