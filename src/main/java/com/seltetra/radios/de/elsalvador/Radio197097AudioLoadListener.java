package com.seltetra.radios.de.elsalvador;

/**
 * Handles the result of loading metadata for one item shown by the activity.
 */
final class Radio197097AudioLoadListener implements StreamInfoTask.AudioLoadListener {
    final Radio197097 activity;
    final AudioItem item;

    Radio197097AudioLoadListener(Radio197097 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String html, int reason) {
        // Only a bad status line or a page that is not a status page records the page; all other
        // errors are dropped.
        if (reason != StreamInfoTask.ERROR_BAD_STATUS_LINE && reason != StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
            return;
        }
        this.activity.lastBadHtml = html;
    }

    @Override
    public final void onLoaded(TrackInfo2 info) {
        this.activity.showTrackInfo(this.item, info);
    }
}
