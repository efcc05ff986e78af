package com.seltetra.radios.de.elsalvador;

final class Radio83043$16 implements TrackInfoCallback {


    final Radio83043 radio;

    final AudioItem item;

    Radio83043$16(Radio83043 paramRadio, AudioItem itemParam) {
        radio = paramRadio;
        item = itemParam;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and loading dismissed before dialog 2 is prepared and shown.
        radio.removeDialog(3);
        Radio83043.dismissLoading(radio);

        radio.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year, so values from a previously shown item
        // never remain.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for playlist items.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio83043.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio83043.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
