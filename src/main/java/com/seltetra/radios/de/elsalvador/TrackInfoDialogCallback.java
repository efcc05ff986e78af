/*
 * Shows a finished track-info lookup: it closes dialog 3, fills title and description from the
 * item and artist, album and year from the result, then opens dialog 2.
 */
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
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackTitle = this.item.title;
		// A null result counts as no metadata, so the three fields become empty strings rather
		// than null.
		if (trackInfo != null) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = this.item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.refreshTrackInfoState();
		radio.showDialog(2);
	}
}
