/*
 * Posted Runnable that replaces the radio's dialog 3 with dialog 2 using only the item's title and
 * description. Artist, album, year and server text are emptied, and closeTIDialog and putCover run
 * before any field is set.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83034ShowInfoRunnable implements Runnable {
	final Radio83034 radio;
	final AudioItem item;

	Radio83034ShowInfoRunnable(final Radio83034 radio, final AudioItem audioitem) {
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.closeTIDialog();
		radio.putCover();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showTITiming();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
