package com.seltetra.radios.de.elsalvador;

final class Radio197099AudioLoadListener implements StreamInfoTask.AudioLoadListener {
    final Radio197099 radio;
    final AudioItem item;

    Radio197099AudioLoadListener(Radio197099 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 info) {
        this.radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int reason) {
        // A bad status line or a page that is not a status page keeps the page in lastBadHtml. All
        // other reasons are ignored.
        switch (reason) {
        case StreamInfoTask.ERROR_BAD_STATUS_LINE:
        case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
            this.radio.lastBadHtml = html;
        }
    }
}
