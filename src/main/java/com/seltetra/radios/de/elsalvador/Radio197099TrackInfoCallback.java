/*
 * Copies a lookup result for one item into the activity's track-info fields and opens dialog 2. A
 * null result leaves artist, album and year empty.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197099TrackInfoCallback implements TrackInfoCallback {
    final Radio197099 radio;
    final AudioItem item;

    Radio197099TrackInfoCallback(Radio197099 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        // The title always comes from the captured item, never from the lookup result.
        this.radio.trackInfoTitle = item.title;

        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        // This runs after the flag is set and just before showDialog, unlike the fallback
        // runnable, where it comes before the fields are written.
        this.radio.refreshTrackInfoState();
        this.radio.showDialog(2);
    }
}
