/*
 * Fills the Radio197096 track info fields from the AudioItem alone, title and description, with
 * artist, album, year and shoutcast blanked, then refreshes the views and swaps dialog 3 for
 * dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197096ShowTrackInfoRunnable implements Runnable {
	Radio197096ShowTrackInfoRunnable(Radio197096 context, AudioItem item) {
		this.context = context;
		this.item = item;
	}

	final Radio197096 context;
	final AudioItem item;

	@Override
	public final void run() {
		context.removeDialog(3);
		context.resetTrackInfo();
		context.startRefreshAnimation();
		context.trackInfoTitle = item.title;
		context.trackInfoArtist = "";
		context.trackInfoAlbum = "";
		context.trackInfoYear = "";
		context.trackInfoShoutcast = "";
		context.trackInfoDescription = item.description;
		context.updateTrackInfoViews();
		context.showingTrackInfo = true;
		context.showDialog(2);
	}
}
;
