/*
 * Runnable that shows Radio83066's track info dialog from the item alone. It closes dialog 3, ends
 * the pending lookup, takes the title and description from the item, blanks artist, album, year
 * and shoutcast, refreshes the text, sets showingTrackInfo and opens dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83066ShowInfoRunnable implements Runnable {
    final Radio83066 radio;
    final AudioItem item;

    Radio83066ShowInfoRunnable(final Radio83066 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.cancelTrackInfoTimeout();
        radio.stopTrackInfoTask();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoText();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
