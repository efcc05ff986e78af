package com.seltetra.radios.de.elsalvador;

final class Radio197099$16 implements TrackInfoCallback {
    final Radio197099 radio;
    final AudioItem item;

    Radio197099$16(Radio197099 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio197099.access$5200(this.radio);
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
        Radio197099.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio197099.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
