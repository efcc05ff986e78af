/*
 * A Runnable that closes dialog 3 and opens track info dialog 2. The dialog holds only the item's
 * title and description; artist, album, year and shoutcast fields are blanked.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83044ShowTrackInfoTask implements Runnable {
	final Radio83044 radio;
	final AudioItem item;

	Radio83044ShowTrackInfoTask(Radio83044 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.refreshPlaybackViews();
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
