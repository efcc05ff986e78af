/*
 * Runnable that swaps the radio's dialog 3 for dialog 2 with only the item's own data. Title and
 * description come from the item, and artist, year, album and server text are empty.
 * showingTrackInfo is set just before the dialog opens.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83041ShowInfoRunnable implements Runnable {
	private final AudioItem item;
	private final Radio83041                              radio;

	Radio83041ShowInfoRunnable(Radio83041 radio, AudioItem item) {
		this.radio    = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.updateTrackInfoViews();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoYear = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoDisplay();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
