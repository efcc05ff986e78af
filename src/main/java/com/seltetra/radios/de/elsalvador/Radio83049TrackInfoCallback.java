/*
 * Shows one item's track-info result in the Radio83049 activity. After closing dialog 3 it takes
 * the title and description from the item and the artist, album and year from the result; those
 * three are blank on a null result and Shoutcast is always blank. It then refreshes the views and
 * opens dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83049TrackInfoCallback implements TrackInfoCallback {
	final Radio83049 radio;
	final AudioItem item;

	Radio83049TrackInfoCallback(final Radio83049 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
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
