/*
 * Fills the Radio83068 track info fields for one audio item from a TrackInfo result, closes dialog
 * 3 and then shows dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83068TrackInfoCallback implements TrackInfoCallback {
	final Radio83068 radio;
	final AudioItem item;
	Radio83068TrackInfoCallback(Radio83068 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		
		// A null info leaves artist, album and year as empty strings; the title and description
		// always come from the item.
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
		// The flag is set before refreshTrackInfoState runs and dialog 2 is shown.
		radio.showingTrackInfo = true;
		radio.refreshTrackInfoState();
		radio.showDialog(2);
	}
}
