package com.seltetra.radios.de.elsalvador;

/**
 * Fills the outer activity's info fields for this item, then shows dialog 2 after removing dialog
 * 3.
 */
final class Radio89275$16 implements TrackInfoCallback {
    final Radio89275 outer;
    final AudioItem item;

    Radio89275$16(final Radio89275 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Radio89275.access$5200(this.outer);
        this.outer.infoTitle = this.item.title;
        // With no track info, artist, album and year are blanked so values from an earlier item
        // are not shown.
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoYear = trackInfo.year;
        }
        else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        // The comment is always cleared, whether or not track info came back.
        this.outer.infoComment = "";
        this.outer.infoUrl = this.item.url;
        Radio89275.access$5000(this.outer);
        this.outer.showTrackInfo = true;
        Radio89275.access$5400(this.outer);
        this.outer.showDialog(2);
    }
}
