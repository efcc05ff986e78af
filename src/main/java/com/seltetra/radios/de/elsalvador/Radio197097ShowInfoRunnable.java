package com.seltetra.radios.de.elsalvador;

/**
 * Fallback for when no track info is available: shows dialog 2 with only the item's title and description.
 */
final class Radio197097ShowInfoRunnable implements Runnable {
    final Radio197097 activity;
    final AudioItem item;

    Radio197097ShowInfoRunnable(Radio197097 radio197097, AudioItem audioItem) {
        this.activity = radio197097;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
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
        this.activity.showDialog(2);
    }
}
