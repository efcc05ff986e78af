package com.seltetra.radios.de.elsalvador;

/**
 * Load listener for stream info, bound to one AudioItem.
 */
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
        // Only error codes -3 and -1 keep the returned HTML; other errors leave lastBad7Html
        // unchanged.
        if(error == -3 || error == -1)
            this.outer.lastBad7Html = html;
    }
}
