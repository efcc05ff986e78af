package com.seltetra.radios.de.elsalvador;

/**
 * Fallback for when no track info is available: shows the track info dialog with only the item's title and description.
 */
final class Radio197097ShowInfoRunnable implements Runnable {
    final Radio197097 activity;
    final AudioItem item;

    Radio197097ShowInfoRunnable(Radio197097 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Radio197097.DIALOG_GETTING_TRACK_INFO);
        Radio197097.cancelTrackInfoRequest(this.activity);
        // Here the dialog is reset before the fields are filled, which is the opposite order to
        // the callback in Radio197097TrackInfoCallback.
        Radio197097.resetTrackInfoDialog(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackYear = "";
        this.activity.trackAlbum = "";
        this.activity.trackArtist = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        Radio197097.updateTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Radio197097.DIALOG_TRACK_INFO);
    }
}
