/*
 * Turns a track info lookup result for one item into the activity's info dialog. Dialog 3 is
 * removed first; the title and description always come from the item, while artist, album and year
 * come from the result. Dialog 2 is opened last, after showingTrackInfo is set.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197103TrackInfoCallback implements TrackInfoCallback {
    final Radio197103 radio;
    final AudioItem item;

    Radio197103TrackInfoCallback(Radio197103 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year left blank.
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
