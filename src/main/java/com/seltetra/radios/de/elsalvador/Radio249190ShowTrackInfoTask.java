/*
 * Fills the radio's track fields from the audio item alone, after removing dialog 3 and clearing
 * earlier track info, then marks track info as showing and opens dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio249190ShowTrackInfoTask implements Runnable {
    final Radio249190 radio;
    final AudioItem item;

    Radio249190ShowTrackInfoTask(Radio249190 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        radio.clearTrackInfo();

        // The pending item is cleared here, before the track fields below are reassigned.
        radio.refreshTrackInfoState();

        //TrackInfo not available
        radio.trackInfoTitle = item.title;
        // Empty strings overwrite any artist, album, year or shoutcast text from an earlier
        // lookup, since only title and description come from the item.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.updateTrackInfoViews();

        radio.showingTrackInfo = true;
        radio.showDialog(2);
        return;
    }
}
