/*
 * Fills the radio's track info fields from the item alone, with artist, album, year and shoutcast
 * text blanked, then opens dialog 2 in place of dialog 3.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio178042ShowInfoRunnable implements Runnable {
    final Radio178042 radio;
    final AudioItem item;
    
    Radio178042ShowInfoRunnable(Radio178042 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
        radio.resetTrackInfoRequest();
        radio.updateTrackInfoMenu();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Every field is set before formatTrackInfo runs, and showingTrackInfo is set before the
        // dialog opens.
        radio.formatTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	} // End method run
}
