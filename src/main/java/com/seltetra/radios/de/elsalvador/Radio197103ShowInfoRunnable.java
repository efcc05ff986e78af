/*
 * Shows the track info dialog for an item whose details could not be read. It removes dialog 3,
 * fills the activity's info fields with only the item's title and description, blanks artist,
 * album, year and shoutcast text, marks the info as showing and then opens dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197103ShowInfoRunnable implements Runnable {
    final Radio197103 radio;
    final AudioItem item;

    Radio197103ShowInfoRunnable(Radio197103 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // Here refreshTrackInfoState() runs before the fields are set and before showingTrackInfo
        // becomes true.
        radio.refreshTrackInfoState();
        radio.trackInfoTitle = item.title;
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
