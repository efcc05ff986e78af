/*
 * Replaces the progress dialog with the track info dialog, filled only with the item's title and
 * description.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio89268ShowInfoRunnable implements Runnable {

	final Radio89268 radio;
	final AudioItem item;

	Radio89268ShowInfoRunnable(Radio89268 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {

		radio.removeDialog(Radio89268.GETTING_TRACK_INFO_DIALOG);
		radio.clearTrackInfo();
		radio.refreshTrackInfoState();
		radio.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are blanked so nothing from an earlier track stays.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(Radio89268.TRACK_INFO_DIALOG);
	}
}
