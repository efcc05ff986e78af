/*
 * Shows track info built only from the item's title and description, with the other fields blank,
 * replacing dialog 3 by dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio89273DefaultInfoRunnable implements Runnable {

	private final Radio89273 owner;
	private final AudioItem item;

	/* package */ Radio89273DefaultInfoRunnable(Radio89273 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Both clears run before any field is set, so no earlier track or stream values remain.
		owner.clearTrackInfo();
		owner.clearStreamInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.formatTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
