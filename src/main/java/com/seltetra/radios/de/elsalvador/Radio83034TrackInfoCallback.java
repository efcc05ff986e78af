package com.seltetra.radios.de.elsalvador;

final class Radio83034TrackInfoCallback implements TrackInfoCallback
{
	Radio83034TrackInfoCallback(final Radio83034 radio_param1, final AudioItem audioitem) {
		radio = radio_param1;
		val$item = audioitem;
	}

	/**
	 * Removes dialog 3, fills the track info fields, then shows dialog 2. A null result clears
	 * artist, album and year to empty strings.
	 */
	@Override public final void onTrackInfo(final TrackInfo trackinfo) {
		radio.removeDialog(3);
		radio.closeTIDialog();
		radio.trackInfoTitle = val$item.title;
		if (trackinfo != null) {
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = val$item.description;
		radio.showTITiming();
		radio.showingTrackInfo = true;
		radio.putCover();
		radio.showDialog(2);
	}

	final AudioItem val$item;
	final Radio83034 radio;
}
