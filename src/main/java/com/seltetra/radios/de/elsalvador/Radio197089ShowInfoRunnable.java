/*
 * Shows the Radio197089 track-info dialog for one item, using only the item's own data.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197089ShowInfoRunnable implements Runnable {
    final Radio197089 radio;
    final AudioItem item;

    Radio197089ShowInfoRunnable(Radio197089 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // Runs before the fields are filled, whereas Radio197089TrackInfoCallback calls it only
        // after showingTrackInfo is set.
        radio.refreshTrackInfoState();
        radio.trackInfoTitle = item.title;
        // Only title and description come from the item; the other four fields are set to empty
        // strings.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
