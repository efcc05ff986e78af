package com.seltetra.radios.de.elsalvador;

/**
 * Handles the result of loading metadata for one item shown by the activity.
 */
final class Radio197097AudioLoadListener implements StreamInfoTask.AudioLoadListener {
    final Radio197097 activity;
    final AudioItem item;

    Radio197097AudioLoadListener(Radio197097 radio197097, AudioItem audioItem) {
        this.activity = radio197097;
        this.item = audioItem;
    }

    @Override
    public final void onError(String error, int status) {
        // Only statuses -3 and -1 record the error text; all other errors are dropped.
        if (status != -3 && status != -1) {
            return;
        }
        this.activity.lastBadHtml = error;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackMetadata) {
        this.activity.showTrackInfo(this.item, trackMetadata);
    }
}
