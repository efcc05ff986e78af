package com.seltetra.radios.de.elsalvador;

final class TrackInfoListener implements TrackInfoFetcher.AudioLoadListener {
	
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
	public final void onLoaded(TrackInfo info) {
		Radio135465.access$3100(radio, item, info);
	}

	@Override
	public final void onStatus(String data, int status) {
		// Only statuses -3 and -1 keep the raw data in lastBadHtml; any other status is ignored.
		switch (status) {
		case -3:
		case -1:
			radio.lastBadHtml = data;
			break;
		}
	}
}
