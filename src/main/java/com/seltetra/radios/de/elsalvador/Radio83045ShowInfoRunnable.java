/*
 * Fills the Radio83045 activity's track info fields from the item alone, with artist, album, year
 * and server text set empty. It first removes dialog 3 and resets lookup state, then sets
 * showingTrackInfo and shows dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83045ShowInfoRunnable implements Runnable {
	final Radio83045 radio;
	final AudioItem item;

	Radio83045ShowInfoRunnable(Radio83045 radioParam, AudioItem itemParam) {
		radio = radioParam;
		item = itemParam;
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
