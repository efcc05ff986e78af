/*
 * Receives a tag lookup result for one item and loads it into the activity's track info fields,
 * then removes dialog 3 and shows dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio89270TrackInfoCallback implements TrackInfoCallback {
    Radio89270TrackInfoCallback(Radio89270 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // instead of left from an earlier track.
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
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.updateTrackInfoDisplay();
        radio.showDialog(2);
    }

    final Radio89270 radio;
    final AudioItem item;
}
