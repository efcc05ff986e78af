/*
 * Takes a file's tags from AssetInfoTask or RemoteInfoTask on the main thread, closes dialog 3,
 * and shows the tags with the AudioItem's title and description in dialog 2 of a Radio89276
 * screen.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio89276TrackInfoCallback implements TrackInfoCallback {
    private final AudioItem item;
    private final Radio89276 radio;

    Radio89276TrackInfoCallback(Radio89276 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.trackInfoTitle = item.title;
        // A null result means the file has no tags or could not be read; the three tag fields are
        // then set to empty strings instead of being read from it.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.refreshTrackInfoState();
        this.radio.showDialog(2);
    }
}
