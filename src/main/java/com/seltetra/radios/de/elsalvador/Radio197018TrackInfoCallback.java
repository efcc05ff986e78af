/*
 * Copies one item's tag lookup result into a Radio197018 screen's track info fields, then swaps
 * progress dialog 3 for info dialog 2. Title and description always come from the item and the
 * server text is always cleared, so only artist, album and year depend on the result.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197018TrackInfoCallback implements TrackInfoCallback {
	final Radio197018 radio;
	final AudioItem item;

	Radio197018TrackInfoCallback(Radio197018 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result is handled like a track without tags: the three fields become empty
		// strings rather than null.
		if(trackInfo != null) {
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
