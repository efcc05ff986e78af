/*
 * Runnable that shows Radio89266's track info dialog from the item alone. It closes dialog 3,
 * hides the progress, updates the menu, takes title and description from the item, blanks artist,
 * album, year and shoutcast, refreshes the views, sets showingTrackInfo and opens dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio89266ShowInfoRunnable implements Runnable {
	final Radio89266 outer;
	final AudioItem audioItem;

	Radio89266ShowInfoRunnable(Radio89266 radio, AudioItem audioItem) {
		this.outer = radio;
		this.audioItem = audioItem;
	}

	public final void run() {
		this.outer.removeDialog(3);
		this.outer.hideTrackInfoProgress();
		// Here the menu is updated before showingTrackInfo is set, unlike in Radio89266TrackInfoCallback.
		this.outer.updateTrackInfoMenu();
		this.outer.trackInfoTitle = this.audioItem.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.audioItem.description;
		this.outer.updateTrackInfoViews();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
