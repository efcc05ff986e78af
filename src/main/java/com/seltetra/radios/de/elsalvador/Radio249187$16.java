package com.seltetra.radios.de.elsalvador;

/**
 * Fills the activity's info fields for one item, then replaces dialog 3 with dialog 2.
 */
final class Radio249187$16 implements TrackInfoCallback {
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Radio249187.access$5200(outer);
        outer.infoItemTitle = item.title;
        // A null result clears artist, title and album, so no values from an earlier item remain.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoTrackTitle = trackInfo.title;
            outer.infoAlbum = trackInfo.album;
        } else {
            outer.infoArtist = "";
            outer.infoTrackTitle = "";
            outer.infoAlbum = "";
        }
        outer.infoComment = "";
        outer.infoItemDescription = item.description;
        Radio249187.access$5000(outer);
        // Every info field is assigned before showDialog(2), so the dialog is prepared from this
        // item's values.
        outer.showTrackInfo = true;
        Radio249187.access$5400(outer);
        outer.showDialog(2);
    }

    final Radio249187 outer;;

    final AudioItem item;

    Radio249187$16(Radio249187 radio249187, AudioItem item) {
        super();
        outer = radio249187;
        this.item = item;
    }
}
