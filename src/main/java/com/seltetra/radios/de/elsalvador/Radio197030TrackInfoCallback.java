/*
 * Closes dialog 3, fills Radio197030's track fields for one item from a TrackInfo result,
 * refreshes the views and shows dialog 2; the title and description always come from the item
 * itself.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197030TrackInfoCallback implements TrackInfoCallback {
	final Radio197030 radio;
	final AudioItem item;
	
	Radio197030TrackInfoCallback(final Radio197030 radio, final AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackTitle = item.title;
		// A null trackInfo still shows the panel, with artist, album and year left empty.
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
		radio.trackDescription = item.description;
		radio.refreshTrackViews();
		radio.showingTrackInfo = true;
		radio.refreshDisplay();
		radio.showDialog(2);
	}

}
