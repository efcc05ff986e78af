/*
 * StreamInfoTask listener that hands a loaded TrackInfo2, with its item, to the radio's
 * showTrackInfo. Errors never reach the user here: the two status-page codes only store the
 * returned text in the radio's lastBad7Html field, and a null text overwrites it as well.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83040AudioLoadListener implements StreamInfoTask.AudioLoadListener {
    final Radio83040 outer;
    final AudioItem item;

    Radio83040AudioLoadListener(Radio83040 radio, AudioItem audioitem) {
        super();
        this.outer = radio;
        this.item = audioitem;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo) {
        this.outer.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String html, int error) {
        // Only error codes ERROR_BAD_STATUS_LINE and ERROR_NOT_STATUS_PAGE keep the returned HTML;
        // other errors leave lastBad7Html unchanged.
        if(error == StreamInfoTask.ERROR_BAD_STATUS_LINE || error == StreamInfoTask.ERROR_NOT_STATUS_PAGE)
            this.outer.lastBad7Html = html;
    }
}
