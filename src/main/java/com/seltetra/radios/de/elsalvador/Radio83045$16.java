package com.seltetra.radios.de.elsalvador;

final class Radio83045$16 implements TrackInfoCallback {
	final Radio83045 radio;
	final AudioItem item;

	Radio83045$16(Radio83045 radioParam, AudioItem itemParam) {
		radio = radioParam;
		item = itemParam;
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown, so the two are never on screen together.
		radio.removeDialog(3);
		Radio83045.resetTrackInfoDialog(radio);

		radio.infoTitle = item.title;
		// A null result blanks artist, album and year instead of leaving nulls or values from an
		// earlier track. Title and description always come from the item.
		if (trackInfo != null) {
			radio.infoArtist = trackInfo.artist;
			radio.infoAlbum = trackInfo.album;
			radio.infoYear = trackInfo.year;
		} else {
			radio.infoArtist = "";
			radio.infoAlbum = "";
			radio.infoYear = "";
		}
		radio.infoShoutcast = "";
		radio.infoDescription = item.description;
		Radio83045.updateTrackInfoViews(radio);

		radio.showingTrackInfo = true;
		Radio83045.prepareTrackInfoDialog(radio);

		radio.showDialog(2);
	}
}
