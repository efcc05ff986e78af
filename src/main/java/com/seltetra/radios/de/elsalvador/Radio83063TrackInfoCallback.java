/*
 * Applies a finished track-info lookup to the Radio83063 activity. Title and description come from
 * the item, and artist, album and year come from the result or are blanked when it is null. Then
 * the UI is updated and dialog 2 shown.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83063TrackInfoCallback implements TrackInfoCallback {

    final Radio83063 radio;
    final AudioItem audioItem;

    Radio83063TrackInfoCallback(final Radio83063 radio,
                 final AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio83063.clearTrackInfoState(radio);
        radio.trackInfoTitle = audioItem.title;
        // A null result blanks the three fields rather than leaving earlier values.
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
        radio.trackInfoDescription = audioItem.description;
        Radio83063.updateTrackInfoUi(radio);
        radio.showingTrackInfo = true;
        // Unlike in Radio83063ShowInfoRunnable, refreshTrackInfoViews runs here after the fields
        // and flag are set.
        Radio83063.refreshTrackInfoViews(radio);
        radio.showDialog(2);
    }
}
