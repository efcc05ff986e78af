/*
 * Shows what the item itself knows when no tag result exists. It removes dialog 3, hides the
 * loading state, fills the Radio83047 track info fields from the item's title and description with
 * the rest empty, then shows dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83047ShowInfoRunnable implements Runnable {


	final Radio83047 radio;
	final AudioItem item;

	Radio83047ShowInfoRunnable(Radio83047 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.hideLoadingState();
		// The pending lookup is let go before the fields are replaced here.
		radio.saveTrackInfoState();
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
