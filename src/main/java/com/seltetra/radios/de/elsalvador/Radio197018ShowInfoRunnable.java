/*
 * Fills a Radio197018 screen's track info fields from the item alone: its title and description,
 * with artist, album, year and server text blank. It then replaces progress dialog 3 with info
 * dialog 2, and the fields are set before showDialog so that dialog sees them.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197018ShowInfoRunnable implements Runnable {
	final Radio197018 radio;
	final AudioItem item;

	Radio197018ShowInfoRunnable(Radio197018 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.refreshTrackInfoState();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
