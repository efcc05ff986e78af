/*
 * Fills the activity's track info fields from one item's lookup result and opens dialog 2. The
 * title and description come from the item; artist, year and album come from the result; the
 * shoutcast field is cleared. Dialog 3 is removed before anything else.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio249187TrackInfoCallback implements TrackInfoCallback {
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result clears artist, year and album, so no values from an earlier item remain.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoYear = trackInfo.year;
            radio.trackInfoAlbum = trackInfo.album;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoYear = "";
            radio.trackInfoAlbum = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        // Runs once showingTrackInfo is true and just before dialog 2 is requested.
        radio.refreshTrackInfoState();
        radio.showDialog(2);
    }

    final Radio249187 radio;;

    final AudioItem item;

    Radio249187TrackInfoCallback(Radio249187 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
}
