package com.seltetra.radios.de.elsalvador;

/**
 * Stream resolution callback. Success is forwarded to the activity. Only error codes -3 and -1 are
 * kept; others are dropped silently.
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

        // only the -3 and -1 errors are remembered
        if (code == -3
                || code == -1) {
            // Only the message is stored; no error callback reaches the activity.
            outer.lastBadHtml = str;

            return;
        }
    }
}
