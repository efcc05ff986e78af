/*
 * Runs when no track info can be looked up. It removes dialog 3 and calls clearTrackInfo and
 * refreshTrackInfoState on the radio. It then sets the title and description from the item, leaves
 * year, artist, album and stream text empty, updates the views, marks the info as showing and
 * opens dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

/**
 * Same result as a null track info: clears year, artist, album and status, then shows dialog 2.
 */
final class Radio83060ShowInfoRunnable implements Runnable {
    Radio83060ShowInfoRunnable(Radio83060 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    final Radio83060 radio;
    final AudioItem item;

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.refreshTrackInfoState();
        radio.trackInfoTitle = item.title;
        radio.trackInfoYear = "";
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
