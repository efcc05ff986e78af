package com.seltetra.radios.de.elsalvador;

final class Radio178044TrackInfoCallback implements TrackInfoCallback
{
    final Radio178044 outer;
    final AudioItem item;
    
    Radio178044TrackInfoCallback(final Radio178044 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is removed before the info dialog 2 is shown.
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        }
        else {
            // Without track info, artist, album and year are cleared rather than left from a
            // previous track.
            this.outer.trackInfoAlbum = (this.outer.trackInfoArtist = (this.outer.trackInfoYear = ""));
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        // Set before refreshTrackInfoState and showDialog(2) run.
        this.outer.showingTrackInfo = true;
        this.outer.refreshTrackInfoState();
        this.outer.showDialog(2);
    }
}
