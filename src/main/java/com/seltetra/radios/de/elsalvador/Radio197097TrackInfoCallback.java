/*
 * Handles a lookup result on a Radio197097. It first removes DIALOG_GETTING_TRACK_INFO and calls
 * cancelTrackInfoRequest, then takes title and description from the item and artist, album and
 * year from the result, and finally calls updateTrackInfo.
 */
package com.seltetra.radios.de.elsalvador;

/**
 * Fills the track info fields for one item, then shows the track info dialog.
 */
final class Radio197097TrackInfoCallback implements TrackInfoCallback {
    final Radio197097 activity;
    final AudioItem item;

    Radio197097TrackInfoCallback(Radio197097 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(Radio197097.DIALOG_GETTING_TRACK_INFO);
        Radio197097.cancelTrackInfoRequest(this.activity);
        this.activity.trackTitle = this.item.title;
        // A null result sets artist, album and year to empty strings.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        } else {
            this.activity.trackYear = "";
            this.activity.trackAlbum = "";
            this.activity.trackArtist = "";
        }
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        Radio197097.updateTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        // resetTrackInfoDialog runs only after the fields are filled and updateTrackInfo has been
        // called, just before the dialog is shown.
        Radio197097.resetTrackInfoDialog(this.activity);
        this.activity.showDialog(Radio197097.DIALOG_TRACK_INFO);
    }
}
