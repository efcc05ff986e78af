/*
 * Applies a finished track-info lookup to the Radio83060 activity. Title and description come from
 * the item, and artist, album and year come from the result, or are empty strings when it is null.
 * Shoutcast is blanked before dialog 2 is shown.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83060TrackInfoCallback implements TrackInfoCallback {
    Radio83060TrackInfoCallback(Radio83060 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    final Radio83060 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        if(info != null) {
            radio.trackInfoYear = info.year;
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
        } else {
            radio.trackInfoYear = "";
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Runs once every field is set.
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfoState();
        radio.showDialog(2);
    }
}
