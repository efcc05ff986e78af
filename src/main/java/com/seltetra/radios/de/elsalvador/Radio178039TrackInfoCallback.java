/*
 * Takes a TrackInfo result for one AudioItem and copies it into the Radio178039 track info fields,
 * then shows dialog 2. Title and description come from the item. Artist, album and year come from
 * the result, or are emptied when it is null. refreshTrackInfoDisplay runs only after
 * showingTrackInfo is set.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio178039TrackInfoCallback implements TrackInfoCallback {

	final Radio178039 radio;
	final AudioItem item;

	Radio178039TrackInfoCallback(Radio178039 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo onlineTrackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfoLoading();
		radio.trackInfoTitle = item.title;
		if (onlineTrackInfo != null) {
			radio.trackInfoArtist = onlineTrackInfo.artist;
			radio.trackInfoAlbum = onlineTrackInfo.album;
			radio.trackInfoYear = onlineTrackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.refreshTrackInfoDisplay();
		radio.showDialog(2);
	}
}
