/*
 * Copies the result of a tag lookup for one audio item into the owning radio screen's track info
 * fields, then asks that screen to show dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83048TrackInfoCallback
        implements TrackInfoCallback {

    private final AudioItem item;

    Radio83048TrackInfoCallback(Radio83048 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Removes dialog 3 before showing dialog 2, so the two are not on screen together.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year, so only the
        // item's title and description appear.
        if (trackinfo != null) {
            radio.trackArtist = trackinfo.artist;
            radio.trackAlbum = trackinfo.album;
            radio.trackYear = trackinfo.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        // Clears any stream server text left from an earlier lookup.
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.updateTrackViews();
        radio.trackInfoShowing = true;
        radio.refreshTrackInfoState();
        radio.showDialog(2);
    }

    final Radio83048 radio;
}
