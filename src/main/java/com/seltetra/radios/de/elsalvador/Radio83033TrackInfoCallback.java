/*
 * Receives looked-up track info for one AudioItem, fills the owner's track-info fields, refreshes
 * its views and panel, then shows dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83033TrackInfoCallback implements TrackInfoCallback {

	private final Radio83033 owner;
	private final AudioItem item;

	Radio83033TrackInfoCallback(Radio83033 radio, AudioItem radioPlaylistItem) {
		owner = radio;
		item = radioPlaylistItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);

		Radio83033.resetTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with the item's title and description and empty
		// artist, album and year.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Radio83033.updateTrackInfoViews(owner);

        owner.showingTrackInfo = true;
        Radio83033.refreshTrackInfoPanel(owner);

		owner.showDialog(2);
	}
}
