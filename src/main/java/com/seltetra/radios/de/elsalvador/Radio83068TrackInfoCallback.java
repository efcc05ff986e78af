package com.seltetra.radios.de.elsalvador;

final class Radio83068TrackInfoCallback implements TrackInfoCallback {
	final Radio83068 radio83068;
	final AudioItem item;
	Radio83068TrackInfoCallback(Radio83068 radio, AudioItem audioItem) {
		this.radio83068 = radio;
		this.item = audioItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio83068.removeDialog(3);
		radio83068.clearTrackInfo();
		radio83068.trackInfoTitle = item.title;
		
		// Without info the artist, album and year are set to empty strings, never null.
		if (info != null) {
			radio83068.trackInfoArtist = info.artist;
			radio83068.trackInfoAlbum = info.album;
			radio83068.trackInfoYear = info.year;
		} else {
			radio83068.trackInfoArtist = "";
			radio83068.trackInfoAlbum = "";
			radio83068.trackInfoYear = "";
		}
		
		radio83068.trackInfoShoutcast = "";
		radio83068.trackInfoDescription = item.description;
		radio83068.updateTrackInfoViews();
		// The flag is set before refreshTrackInfoState runs and dialog 2 is shown.
		radio83068.showingTrackInfo = true;
		radio83068.refreshTrackInfoState();
		radio83068.showDialog(2);
	}
}
