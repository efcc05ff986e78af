/*
 * Turns the result of a track info lookup for one item into the activity's info dialog. The title
 * and description always come from the item; artist, album and year come from the result. Dialog 3
 * is removed before anything else and dialog 2 is shown last.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197104TrackInfoCallback
implements TrackInfoCallback {
    final Radio197104 activity;
    final AudioItem item;

    Radio197104TrackInfoCallback(Radio197104 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so no values from an earlier item remain.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        // Runs after showingTrackInfo is true, whereas the fallback runnable calls it before the
        // fields are filled.
        this.activity.refreshTrackInfoState();
        this.activity.showDialog(2);
    }
}
