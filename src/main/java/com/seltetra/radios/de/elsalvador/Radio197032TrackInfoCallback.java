/*
 * Handles a track-info lookup result for one Radio197032 item: it removes dialog 3, rebuilds the
 * track-info fields from the item plus the lookup, marks the info as showing, and opens dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197032TrackInfoCallback implements TrackInfoCallback {
    final Radio197032 radio;
    final AudioItem item;

    Radio197032TrackInfoCallback(Radio197032 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year as empty strings.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfoState();
        radio.showDialog(2);
    }
}
