package com.seltetra.radios.de.elsalvador;

/**
 * Hands loaded track info to the activity and keeps the response text of failed loads.
 */
final class Radio197103AudioLoadListener implements StreamInfoTask.AudioLoadListener {
    final Radio197103 radio;
    final AudioItem item;

    Radio197103AudioLoadListener(Radio197103 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 info) {
        // The item captured at creation is passed along with the fetched info.
        radio.showTrackInfo(item, info);
    }

    // only a bad status line or a page that is not a status page keeps the page read
    @Override
    public final void onError(String html, int reason) {
        switch(reason) {
            case StreamInfoTask.ERROR_BAD_STATUS_LINE:
            case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
            break;
            default:
            return;
        }
        // Other reasons leave lastBadHtml as it was, so it keeps the page of the last such failure.
        radio.lastBadHtml = html;
    }
}
