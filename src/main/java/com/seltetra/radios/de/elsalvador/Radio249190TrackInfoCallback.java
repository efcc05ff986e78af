package com.seltetra.radios.de.elsalvador;

/**
 * Fills the radio's track fields from a lookup. With null info, artist, album and year are reset
 * to empty strings rather than keeping earlier values.
 */
final class Radio249190TrackInfoCallback implements TrackInfoCallback {
    final Radio249190 radio;
    final AudioItem item;

    Radio249190TrackInfoCallback(Radio249190 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);

        radio.clearTrackInfo();

        radio.trackInfoTitle = item.title;

        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            //TrackInfo not available
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.updateTrackInfoViews();

        // The ready flag is set only after every track field has been assigned.
        radio.showingTrackInfo = true;
        radio.refreshTrackInfoState();
        radio.showDialog(2);
        return;
    }
}
