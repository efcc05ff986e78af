/*
 * Receives a track info lookup result for one item and shows it in Radio83066's dialog. A null
 * TrackInfo blanks artist, album and year; otherwise they are copied from it. Title and
 * description always come from the item and shoutcast is cleared. The lookup task is stopped only
 * after showingTrackInfo is set, and dialog 2 opens last.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83066TrackInfoCallback implements TrackInfoCallback {
    final Radio83066 radio;
    final AudioItem item;

    Radio83066TrackInfoCallback(final Radio83066 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo tInfo) {
        radio.removeDialog(3);
        radio.cancelTrackInfoTimeout();
        radio.trackInfoTitle = item.title;
        if (tInfo == null) {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        } else {
            radio.trackInfoArtist = tInfo.artist;
            radio.trackInfoAlbum = tInfo.album;
            radio.trackInfoYear = tInfo.year;
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoText();
        radio.showingTrackInfo = true;
        radio.stopTrackInfoTask();
        radio.showDialog(2);
    }
}
