/*
 * Handles a track-info lookup result for one Radio197090 item, filling the fields from the item
 * and the lookup and swapping dialog 3 for dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197090TrackInfoCallback implements TrackInfoCallback {
    final Radio197090 radio;
    final AudioItem item;

    Radio197090TrackInfoCallback(Radio197090 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        // Calls clearTrackInfoState and later showRefreshAction, where the Radio197032 and
        // Radio197089 callbacks call clearTrackInfo and refreshTrackInfoState.
        radio.clearTrackInfoState();
        radio.trackInfoTitle = item.title;

        // A null result leaves artist, album and year as empty strings.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showRefreshAction();
        radio.showDialog(2);}}
