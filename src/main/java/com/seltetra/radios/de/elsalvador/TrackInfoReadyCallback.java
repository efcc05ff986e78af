/*
 * Closes dialog 3 and resets the activity's track info fields. It takes title and description from
 * the item and artist, album and year from the info, then refreshes the views and opens dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

/**
 * Fills in and shows the track info dialog once track info is available.
 */
final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Radio83044 radio;
	final AudioItem item;

	TrackInfoReadyCallback(Radio83044 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null info sets these fields to empty strings instead of null.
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
		radio.refreshPlaybackViews();
		radio.showDialog(2);
	}
}
