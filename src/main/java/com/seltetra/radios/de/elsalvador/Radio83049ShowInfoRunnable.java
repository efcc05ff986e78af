/*
 * Fills the Radio83049 track-info fields from the item's title and description only, with the
 * other fields blank, then refreshes the views, marks the info as showing and replaces dialog 3
 * with dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83049ShowInfoRunnable implements Runnable {
	final Radio83049 radio;
	final AudioItem item;

	Radio83049ShowInfoRunnable(final Radio83049 radio, final AudioItem item) {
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
