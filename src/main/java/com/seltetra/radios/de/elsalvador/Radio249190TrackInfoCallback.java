package com.seltetra.radios.de.elsalvador;

/**
 * Fills the radio's track fields from a lookup. With null info, artist, album and genre are reset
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

        radio.onTrackInfoLoaded();

        radio.trackTitle = item.title;

        if (info != null) {
            radio.trackArtist = info.artist;
            radio.trackAlbum = info.album;
            radio.trackGenre = info.genre;
        } else {
            //TrackInfo not available
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackGenre = "";
        }

        radio.trackComment = "";
        radio.trackUrl = item.url;

        radio.showShareButtonInOptionsMenu();

        // The ready flag is set only after every track field has been assigned.
        radio.trackInfoReady = true;
        radio.displayTrackInfoInNotification();
        radio.showDialog(2);
        return;
    }
}
