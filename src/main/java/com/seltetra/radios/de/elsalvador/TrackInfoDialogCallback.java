package com.seltetra.radios.de.elsalvador;

final class TrackInfoDialogCallback implements TrackInfoCallback {
	
	// Members
	final Radio135465 radio;
	final AudioItem item;
	
	// Constructors
	TrackInfoDialogCallback(Radio135465 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackDetails trackInfo) {
		// Dialog 3 is removed so it is rebuilt the next time it is shown. Dialog 2 is shown last,
		// after every field is set.
		radio.removeDialog(3);
		Radio135465.access$5200(radio);
		radio.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and year empty rather than holding the previous
		// track's values.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		Radio135465.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio135465.access$5400(radio);
		radio.showDialog(2);
	}
}
