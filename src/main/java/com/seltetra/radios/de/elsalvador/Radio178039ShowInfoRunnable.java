/*
 * When run, it removes dialog 3 and calls clearTrackInfoLoading and refreshTrackInfoDisplay. It
 * fills the radio's track info fields from the AudioItem alone, with the other fields emptied,
 * then calls updateTrackInfoViews, sets showingTrackInfo and shows dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio178039ShowInfoRunnable implements Runnable {

	final Radio178039 radio;
	final AudioItem item;

	Radio178039ShowInfoRunnable(Radio178039 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfoLoading();
		radio.refreshTrackInfoDisplay();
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
