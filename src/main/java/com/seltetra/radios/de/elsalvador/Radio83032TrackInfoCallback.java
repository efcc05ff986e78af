/*
 * Callback for a track info lookup on one AudioItem: it copies the item's title and description
 * and the result's artist, album and year into the activity's fields, then shows dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83032TrackInfoCallback implements TrackInfoCallback {

	final Radio83032 radio;
	final AudioItem item;

	Radio83032TrackInfoCallback(Radio83032 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {

		// Dialog 3 is removed before dialog 2 is shown at the end.
		radio.removeDialog(3);
		radio.clearTrackInfo();

		radio.trackInfoTitle = item.title;
		// With a null result, artist, album and year become empty strings instead.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		// Always cleared, even when info is present.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

        radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;

		radio.refreshTrackInfoState();
		radio.showDialog(2);
	}
}
