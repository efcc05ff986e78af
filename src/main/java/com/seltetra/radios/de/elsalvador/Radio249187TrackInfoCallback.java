package com.seltetra.radios.de.elsalvador;

/**
 * Fills the activity's info fields for one item, then replaces dialog 3 with dialog 2.
 */
final class Radio249187TrackInfoCallback implements TrackInfoCallback {
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null result clears artist, year and album, so no values from an earlier item remain.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoYear = trackInfo.year;
            outer.trackInfoAlbum = trackInfo.album;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoYear = "";
            outer.trackInfoAlbum = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        // Every info field is assigned before showDialog(2), so the dialog is prepared from this
        // item's values.
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoState();
        outer.showDialog(2);
    }

    final Radio249187 outer;;

    final AudioItem item;

    Radio249187TrackInfoCallback(Radio249187 radio249187, AudioItem item) {
        super();
        outer = radio249187;
        this.item = item;
    }
}
