/*
 * Receives a looked-up TrackInfo for an item, fills the radio's track info fields from it and the
 * item, and shows dialog 2 in place of dialog 3.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83027TrackInfoCallback implements TrackInfoCallback {
	final Radio83027 radio;
	final AudioItem item;

	Radio83027TrackInfoCallback(Radio83027 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		
		// A null result still opens the dialog, with artist, album and year left blank.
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
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.refreshTrackInfoState();
		radio.showDialog(2);
	}
}
