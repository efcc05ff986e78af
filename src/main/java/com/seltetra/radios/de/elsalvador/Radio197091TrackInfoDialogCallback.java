/*
 * Copies an item's title and description plus fetched artist, album and year into the owner's
 * track-info fields, then swaps dialog 3 for dialog 2; a null result leaves those three fields
 * empty.
 */
package com.seltetra.radios.de.elsalvador;

/**
 * Display the metadata for the track.
 */
final class Radio197091TrackInfoDialogCallback implements TrackInfoCallback {

	private final AudioItem item;
	private final Radio197091 owner;

	Radio197091TrackInfoDialogCallback(Radio197091 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.clearTrackInfo();

		owner.trackInfoTitle = item.title;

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

		owner.updateTrackInfoViews();
		// The flag is set before refreshTrackInfoState runs, so the refresh sees the dialog as
		// showing.
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoState();
		owner.showDialog(2);
	}
}
