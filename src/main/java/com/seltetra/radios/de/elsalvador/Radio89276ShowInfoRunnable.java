/*
 * Shows an AudioItem's own title and description in dialog 2 of a Radio89276 screen without any
 * tag lookup, leaving artist, album, year and shoutcast blank.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio89276ShowInfoRunnable implements Runnable {
    private final AudioItem item;
    private final Radio89276 radio;

    Radio89276ShowInfoRunnable(Radio89276 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.refreshTrackInfoState();
        // These fields are filled before updateTrackInfoViews and showDialog(2) run, but after
        // refreshTrackInfoState.
        this.radio.trackInfoTitle = item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
