/*
 * Takes a TrackInfo result for one AudioItem and copies it into the owner Radio135464's track info
 * fields, then shows dialog 2. Title and description come from the item. Artist, album and year
 * come from the result, or are emptied when it is null. refreshTrackInfoState runs only after
 * showingTrackInfo is set.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio135464TrackInfoCallback implements TrackInfoCallback {
	
	final Radio135464 owner;
	
	final AudioItem item;
	
	Radio135464TrackInfoCallback(Radio135464 radio, AudioItem audioItem){
		super();
		owner = radio;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoState();
		owner.showDialog(2);
	}
}
