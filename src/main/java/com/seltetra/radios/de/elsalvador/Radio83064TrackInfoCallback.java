/*
 * Applies a finished track-info lookup to the Radio83064 activity. Title and description come from
 * the item, and artist, album and year come from the result or become empty strings when it is
 * null. Then the views are updated and dialog 2 is shown.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83064TrackInfoCallback implements TrackInfoCallback {
    final Radio83064 radio;
    final AudioItem item;

    Radio83064TrackInfoCallback(Radio83064 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        // A null result blanks the three fields so none survive from an earlier item.
        if(result != null) {
            this.radio.trackInfoArtist = result.artist;
            this.radio.trackInfoAlbum = result.album;
            this.radio.trackInfoYear = result.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        // Runs after showingTrackInfo is set to true, just before dialog 2 opens.
        this.radio.refreshTrackInfoState();
        this.radio.showDialog(2);
    }
}
