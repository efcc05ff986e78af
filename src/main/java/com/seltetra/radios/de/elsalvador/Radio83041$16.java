package com.seltetra.radios.de.elsalvador;

final class Radio83041$16 implements TrackInfoCallback {
	private final AudioItem item;
	private final Radio83041 radio;

	Radio83041$16(Radio83041 radio, AudioItem item) {
		this.radio  = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo result) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.infoTitle = item.title;
		// A null result blanks artist, song and album, so no values from a previous item are
		// shown; dialog 3 is closed before dialog 2 opens.
		if (result != null) {
			radio.infoArtist = result.artist;
			radio.infoSong = result.song;
			radio.infoAlbum = result.album;
		} else {
			radio.infoArtist = "";
			radio.infoSong = "";
			radio.infoAlbum = "";
		}
		radio.infoComment = "";
		radio.infoDescription = item.description;
		radio.refreshTrackInfoDisplay();
		radio.trackInfoReady = true;
		radio.updateTrackInfoViews();
		radio.showDialog(2);
	}
}
