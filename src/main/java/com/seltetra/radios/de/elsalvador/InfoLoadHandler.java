package com.seltetra.radios.de.elsalvador;

final class InfoLoadHandler implements TrackInfoCallback {
    final Radio83052 radio;
    final AudioItem item;

    InfoLoadHandler(Radio83052 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio83052.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // With no trackInfo, the artist, album and genre become empty strings rather than null.
        // The comment is always cleared.
        if(trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoGenre = trackInfo.genre;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoGenre = "";
        }
        radio.trackInfoComment = "";
        radio.trackInfoDescription = item.description;
        Radio83052.access$5000(radio);
        radio.showingTrackInfo = true;
        // Runs after showingTrackInfo is set, whereas ShowTrackRunnable calls it before setting
        // the fields.
        Radio83052.access$5400(radio);
        radio.showDialog(2);
    }
}
