/*
 * Handles a track-info lookup result for one Radio197088 item, filling the track-info fields from
 * the item and the lookup and swapping dialog 3 for dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197088TrackInfoCallback implements TrackInfoCallback {

    final Radio197088 radio;

    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings.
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
        radio.updateNowPlaying();
        radio.showingTrackInfo = true;
        // Called after showingTrackInfo becomes true, while Radio197088ShowInfoRunnable calls it
        // before the fields are set.
        radio.updateTrackInfoDisplay();
        radio.showDialog(2);
    }

    Radio197088TrackInfoCallback(Radio197088 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

}
