/*
 * Fallback display of track info for one item: dialog 3 is removed, the info fields get only the
 * item's title and description with the rest blank, and dialog 2 opens after showingTrackInfo is
 * set.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio249187ShowInfoRunnable implements Runnable {
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // Runs before the fields are filled and before showingTrackInfo becomes true.
        radio.refreshTrackInfoState();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoYear = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio249187 radio;;

    final AudioItem item;

    Radio249187ShowInfoRunnable(Radio249187 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
}
