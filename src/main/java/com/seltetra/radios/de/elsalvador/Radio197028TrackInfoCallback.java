/*
 * Shows a tag lookup result for one item in Radio197028's track info dialog. Title and description
 * come from the item; artist, album and year come from the result, or are empty when it is null.
 * The server field is always emptied before fetchedTrackInfo and showDialog(2).
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197028TrackInfoCallback implements TrackInfoCallback {
	
	final Radio197028 radio;
	final AudioItem item;
	
	Radio197028TrackInfoCallback(Radio197028 radio_, AudioItem item_) {
		radio = radio_;
		item = item_;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is the retrieving-track-info dialog, dialog 2 the track info dialog.
		radio.removeDialog(3);
		radio.cancelTrackInfoRetrieval();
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
	    radio.fetchedTrackInfo();
		radio.showingTrackInfo = true;
		radio.displayIdleMessage();
		radio.showDialog(2);
	}

}
