/*
 * Handles a TrackInfo result for one item. The radio's dialog 3 is removed and its lookup cleared.
 * Title and description from the item and artist, album and year from the result then fill its
 * fields before dialog 2 is shown. A null result empties the three tag fields, and
 * refreshTrackInfoState runs after the views are updated.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83040TrackInfoCallback implements TrackInfoCallback {
    final Radio83040 outer;
    final AudioItem item;

    Radio83040TrackInfoCallback(Radio83040 radio, AudioItem audioitem) {
        super();
        this.outer = radio;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        if(info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;

        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.refreshTrackInfoState();
        this.outer.showDialog(2);
    }
}
