/*
 * Runs when track info for an item is ready: it closes dialog 3, resets and fills the Radio83065
 * track-info fields from the item and the result, using blanks when the result is null, refreshes
 * the views and shows dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83065TrackInfoReadyCallback implements TrackInfoCallback {

	final Radio83065 radio;
	final AudioItem item;
	
	Radio83065TrackInfoReadyCallback(Radio83065 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);

		this.radio.resetTrackInfoState();
		this.radio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			// Track info was obtained successfully.
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			// Track info not available.
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		// The Shoutcast field is cleared whatever the result.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.refreshTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.updateTrackInfoDisplay();
		this.radio.showDialog(2);
	}
}
