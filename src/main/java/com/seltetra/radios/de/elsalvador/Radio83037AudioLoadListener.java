package com.seltetra.radios.de.elsalvador;

/**
 * Stream resolution callback. Success is forwarded to the activity. Only error codes
 * ERROR_BAD_STATUS_LINE and ERROR_NOT_STATUS_PAGE are kept; others are dropped silently.
 */
final class Radio83037AudioLoadListener implements StreamInfoTask.AudioLoadListener {
    final Radio83037 outer;
    final AudioItem item;

    Radio83037AudioLoadListener(Radio83037 outer, AudioItem item) {

        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo2) {

        outer.showTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onError(String str, int code) {

        // only the ERROR_BAD_STATUS_LINE and ERROR_NOT_STATUS_PAGE errors are remembered
        if (code == StreamInfoTask.ERROR_BAD_STATUS_LINE
                || code == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
            // Only the message is stored; no error callback reaches the activity.
            outer.lastBadHtml = str;

            return;
        }
    }
}
