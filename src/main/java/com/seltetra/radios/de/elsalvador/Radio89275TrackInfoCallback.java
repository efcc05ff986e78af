/*
 * Receives the tag-read result for one audio item and copies it into outer's track info fields
 * before showing dialog 2. Progress dialog 3 is removed first. Title and description always come
 * from the item; artist, album and year come from trackInfo, or become empty strings when it is
 * null; the shoutcast text is always blanked.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio89275TrackInfoCallback implements TrackInfoCallback {
    final Radio89275 outer;
    final AudioItem item;

    Radio89275TrackInfoCallback(final Radio89275 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Runs only after every field is set and before showingTrackInfo is raised and dialog 2 is
        // shown, so the dialog is prepared from the finished values.
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.refreshTrackInfoState();
        this.outer.showDialog(2);
    }
}
