/*
 * Copies a tag lookup result into the Radio83047 activity's track info fields, taking title and
 * description from the item. It then marks the info as showing and shows dialog 2 after dialog 3
 * was removed.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83047TrackInfoCallback implements TrackInfoCallback {


	final Radio83047 radio;
	final AudioItem item;

	Radio83047TrackInfoCallback(Radio83047 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.hideLoadingState();
		radio.trackInfoTitle = item.title;
		// With a null result, artist, album and year become empty strings, so nothing from an
		// earlier lookup remains.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		// The pending lookup is let go once the fields are filled.
		radio.saveTrackInfoState();
		radio.showDialog(2);
	}

}
