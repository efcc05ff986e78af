/*
 * Fills the Radio197096 track info fields from the item's title and description plus the
 * TrackInfo's artist, album and year, then refreshes the views and swaps dialog 3 for dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	TrackInfoLoadCallback(Radio197096 context, AudioItem item) {
		this.context = context;
		this.item = item;
	}

	final Radio197096 context;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info) {
		context.removeDialog(3);
		context.resetTrackInfo();
		context.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, with these three fields left empty.
		if (info != null) {
			context.trackInfoArtist = info.artist;
			context.trackInfoAlbum = info.album;
			context.trackInfoYear = info.year;
		} else {
			context.trackInfoArtist = "";
			context.trackInfoAlbum = "";
			context.trackInfoYear = "";
		}
		context.trackInfoShoutcast = "";
		context.trackInfoDescription = item.description;
		context.updateTrackInfoViews();
		context.showingTrackInfo = true;
		context.startRefreshAnimation();
		context.showDialog(2);
	}
};
