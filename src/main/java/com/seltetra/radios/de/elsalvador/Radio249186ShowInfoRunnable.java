/*
 * Fills the Radio249186 info fields from the item alone, with every fetched field empty, and swaps
 * waiting dialog 3 for info dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio249186ShowInfoRunnable implements Runnable {
		Radio249186ShowInfoRunnable(Radio249186 radio, AudioItem item) { this.radio = radio; this.item = item; }
		final Radio249186 radio;
		final AudioItem item;

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo(); 
		// The pending item is dropped before any field is set.
		radio.refreshTrackInfoState(); 
		radio.trackInfoTitle       = item.title;
		radio.trackInfoArtist      = ""; 
		radio.trackInfoAlbum       = ""; 
		radio.trackInfoYear        = ""; 
		radio.trackInfoShoutcast   = ""; 
		radio.trackInfoDescription = item.description; 
		radio.updateTrackInfoViews();   
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
