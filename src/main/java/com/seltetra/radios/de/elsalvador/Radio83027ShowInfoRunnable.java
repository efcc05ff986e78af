/*
 * Fills the radio's track info from the item alone: it removes dialog 3, resets the track info,
 * takes title and description from the item, blanks artist, album, year and shoutcast, and shows
 * dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83027ShowInfoRunnable implements Runnable {
	final Radio83027 radio;
	final AudioItem item;

	Radio83027ShowInfoRunnable(Radio83027 radio, AudioItem item) {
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
