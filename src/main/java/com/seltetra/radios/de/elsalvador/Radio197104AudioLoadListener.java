package com.seltetra.radios.de.elsalvador;

final class Radio197104AudioLoadListener
implements StreamInfoTask.AudioLoadListener {
    final Radio197104 activity;
    final AudioItem item;

    Radio197104AudioLoadListener(Radio197104 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 info) {
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int reason) {
        // Only a bad status line or a page that is not a status page stores the page in lastBad7Html;
        // other reasons are ignored.
        if (reason == StreamInfoTask.ERROR_BAD_STATUS_LINE || reason == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
            this.activity.lastBad7Html = html;
        }
    }
}
