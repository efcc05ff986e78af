/*
 * Handles a TrackInfo result for one AudioItem by removing dialog 3, filling the Radio197094 track
 * fields and then showing dialog 2. Title and description always come from the item, and shoutcast
 * is always empty.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197094TrackInfoCallback implements TrackInfoCallback {
    final Radio197094 radio;
    final AudioItem item;

    Radio197094TrackInfoCallback(Radio197094 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfoResult) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();

        this.radio.trackInfoTitle = this.item.title;
        // A null result gives empty artist, album and year rather than reading fields from null.
        if (trackInfoResult != null) {
            this.radio.trackInfoArtist = trackInfoResult.artist;
            this.radio.trackInfoAlbum = trackInfoResult.album;
            this.radio.trackInfoYear = trackInfoResult.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.refreshTrackInfoState();
        this.radio.showDialog(2);
    }
}
