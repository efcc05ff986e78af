/*
 * Receives a tag lookup result for one item and removes dialog 3. It copies title and description
 * from the item, and artist, album and year from the result, into the Radio83045 activity's
 * fields, then shows dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83045TrackInfoCallback implements TrackInfoCallback {
	final Radio83045 radio;
	final AudioItem item;

	Radio83045TrackInfoCallback(Radio83045 radioParam, AudioItem itemParam) {
		radio = radioParam;
		item = itemParam;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfo();

		radio.trackInfoTitle = item.title;
		// A null result blanks the three tag fields instead of keeping values from an earlier
		// lookup.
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
