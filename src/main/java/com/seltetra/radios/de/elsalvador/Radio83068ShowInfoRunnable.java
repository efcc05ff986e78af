package com.seltetra.radios.de.elsalvador;

final class Radio83068ShowInfoRunnable implements Runnable {
	final Radio83068 radio83068;
	final AudioItem item;
	Radio83068ShowInfoRunnable(Radio83068 radio, AudioItem audioItem) {
		this.radio83068 = radio;
		this.item = audioItem;
	}
	@Override
	public final void run() {
		// Same fields as the track info callback when info is absent, but refreshTrackInfoState runs here
		// before the fields are filled.
		radio83068.removeDialog(3);
		radio83068.clearTrackInfo();
		radio83068.refreshTrackInfoState();
		radio83068.trackInfoTitle = item.title;
		radio83068.trackInfoArtist = "";
		radio83068.trackInfoAlbum = "";
		radio83068.trackInfoYear = "";
		radio83068.trackInfoShoutcast = "";
		radio83068.trackInfoDescription = item.description;
		radio83068.updateTrackInfoViews();
		radio83068.showingTrackInfo = true;
		radio83068.showDialog(2);				
	}
}
