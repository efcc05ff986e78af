/*
 * Shows dialog 2 of a Radio197094 for one AudioItem using only the item's title and description,
 * with artist, album, year and shoutcast set to empty strings.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197094ShowInfoRunnable implements Runnable {
    final Radio197094 radio;
    final AudioItem item;

    Radio197094ShowInfoRunnable(Radio197094 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, so the two are not on screen together.
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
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
