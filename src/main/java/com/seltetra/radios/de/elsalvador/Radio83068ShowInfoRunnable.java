package com.seltetra.radios.de.elsalvador;

final class Radio83068ShowInfoRunnable implements Runnable {
	final Radio83068 radio;
	final AudioItem item;
	Radio83068ShowInfoRunnable(Radio83068 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}
	@Override
	public final void run() {
		// Same fields as the track info callback when info is absent, but refreshTrackInfoState runs here
		// before the fields are filled.
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.refreshTrackInfoState();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);				
	}
}
