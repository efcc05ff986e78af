/*
 * Opens dialog 2 for an item when there is no lookup data: title and description come from the
 * item, and every other field is blank.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197099ShowInfoRunnable implements Runnable {
    final Radio197099 radio;
    final AudioItem item;

    Radio197099ShowInfoRunnable(Radio197099 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        // This runs before the fields are set, which is the opposite order to the track-info
        // callback.
        this.radio.refreshTrackInfoState();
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
