/*
 * Receives a TrackInfo result for one item and shows it. Dialog 3 is closed, then the item's title
 * and description and the result's artist, album and year fill the radio's fields, and dialog 2
 * opens. A null result empties the three tag fields.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83034TrackInfoCallback implements TrackInfoCallback
{
	Radio83034TrackInfoCallback(final Radio83034 radio, final AudioItem audioitem) {
		this.radio = radio;
		item = audioitem;
	}

	@Override public final void onTrackInfo(final TrackInfo trackinfo) {
		radio.removeDialog(3);
		radio.closeTIDialog();
		radio.trackInfoTitle = item.title;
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
		radio.trackInfoDescription = item.description;
		radio.showTITiming();
		radio.showingTrackInfo = true;
		radio.putCover();
		radio.showDialog(2);
	}

	final AudioItem item;
	final Radio83034 radio;
}
