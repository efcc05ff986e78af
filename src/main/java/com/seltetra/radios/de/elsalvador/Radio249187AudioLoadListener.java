package com.seltetra.radios.de.elsalvador;

/**
 * Receives stream-probe callbacks for one audio item and hands the result back to the activity.
 */
final class Radio249187AudioLoadListener implements StreamInfoTask.AudioLoadListener {

final Radio249187 radio;;

    final AudioItem item;

    Radio249187AudioLoadListener(Radio249187 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int reason) {
        // Only a bad status line or a page that is not a status page keeps the page; other reasons
        // are ignored.
        switch (reason) {
        case StreamInfoTask.ERROR_BAD_STATUS_LINE: 
        case StreamInfoTask.ERROR_NOT_STATUS_PAGE: 
            radio.lastBadHtml = html;
            break;
        }
    }

    @Override
    public final void onLoaded(TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }
}
