package com.seltetra.radios.de.elsalvador;

final class Radio83041TrackInfoCallback implements TrackInfoCallback {
	private final AudioItem item;
	private final Radio83041 radio;

	Radio83041TrackInfoCallback(Radio83041 radio, AudioItem item) {
		this.radio  = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, year and album, so no values from a previous item are
		// shown; dialog 3 is closed before dialog 2 opens.
		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoYear = result.year;
			radio.trackInfoAlbum = result.album;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoYear = "";
			radio.trackInfoAlbum = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoDisplay();
		radio.showingTrackInfo = true;
		radio.updateTrackInfoViews();
		radio.showDialog(2);
	}
}
