/*
 * Callback that turns a TrackInfo result for one AudioItem into the activity's track-info display.
 * It removes dialog 3, clears the old info, fills the fields from the item and the result,
 * refreshes the text and state, and then shows dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class InfoLoadHandler implements TrackInfoCallback {
    final Radio83052 radio;
    final AudioItem item;

    InfoLoadHandler(Radio83052 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        // The title always comes from the item, never from trackInfo.
        radio.trackInfoTitle = item.title;
        // With no trackInfo, the artist, album and year become empty strings rather than null.
        // The stream status is always cleared.
        if(trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        // The description also comes from the item.
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoText();
        radio.showingTrackInfo = true;
        // State is refreshed only after showingTrackInfo is true. ShowTrackRunnable does this
        // refresh before filling the fields.
        radio.refreshTrackInfoState();
        radio.showDialog(2);
    }
}
