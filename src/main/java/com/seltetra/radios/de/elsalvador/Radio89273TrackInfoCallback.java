/*
 * Fills the owner's track info from the item's title and description plus the callback's artist,
 * album and year, formats it and replaces dialog 3 by dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio89273TrackInfoCallback implements TrackInfoCallback {

	private final Radio89273 owner;
	private final AudioItem item;

	/* package */ Radio89273TrackInfoCallback(Radio89273 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null info still reaches the dialog, with those three fields blank.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.formatTrackInfo();
		owner.showingTrackInfo = true;
		owner.clearStreamInfo();
		owner.showDialog(2);
	}

}
