/*
 * Callback that fills track info dialog 2 for one AudioItem. The title and description come from
 * the item, and artist, album and year come from the TrackInfo.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83058TrackInfoCallback implements TrackInfoCallback {
    private final Radio83058 radio;
    private final AudioItem item;

    Radio83058TrackInfoCallback(
            final Radio83058 radio,
            final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with empty artist, album and year strings.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;                    
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.trackInfoShowing = true;
        // Unlike the show info runnable, this refreshes the state after trackInfoShowing is set to
        // true.
        radio.refreshTrackInfoState();
        radio.showDialog(2);
    }

}
