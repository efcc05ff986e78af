package com.seltetra.radios.de.elsalvador;

/**
 * Receives stream-probe callbacks for one audio item and hands the result back to the activity.
 */
final class Radio249187AudioLoadListener implements StreamInfoTask.AudioLoadListener {

final Radio249187 outer;;

    final AudioItem item;

    Radio249187AudioLoadListener(Radio249187 radio249187, AudioItem item) {
        super();
        outer = radio249187;
        this.item = item;
    }

    @Override
    public final void onError(String statusMessage, int statusCode) {
        // Only codes -3 and -1 keep their message; other codes are ignored.
        switch (statusCode) {
        case -3: 
        case -1: 
            outer.lastBadHtml = statusMessage;
            break;
        }
    }

    @Override
    public final void onLoaded(TrackInfo2 streamInfo) {
        outer.showTrackInfo(item, streamInfo);
    }
}
