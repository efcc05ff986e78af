/*
 * Fallback runnable for an item whose info cannot be looked up. It removes dialog 3, clears and
 * refreshes the radio's track info state, and fills only the item's title and description before
 * updating the views and opening dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83064ShowInfoRunnable implements Runnable {
    final Radio83064 radio;
    final AudioItem item;

    Radio83064ShowInfoRunnable(Radio83064 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This shows the info dialog with only the item's title and description; every other field
        // is left empty.
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        // Called right after clearTrackInfo and before any field is filled or showingTrackInfo is
        // set.
        this.radio.refreshTrackInfoState();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
