package com.seltetra.radios.de.elsalvador;

/**
 *  Define a listener for stream info load requests
 */
final
class Radio83029_LoadListener implements StreamInfoTask.AudioLoadListener {

    final Radio83029 activity;

    private final AudioItem item;

    Radio83029_LoadListener(Radio83029 radio, AudioItem item) {
        activity = radio;
        this.item = item;
    }

    @Override
    public void onLoaded(TrackInfo2 trackInfo2) {
        // Hands the loaded info to the activity together with the item it was requested for.
        activity.showTrackInfo(item, trackInfo2);
    }

    @Override
    public void onError(String html, int statusCode) {
        // Only codes ERROR_BAD_STATUS_LINE and ERROR_NOT_STATUS_PAGE keep the returned html in
        // lastBad7Html; other codes are ignored.
        switch (statusCode) {
        case StreamInfoTask.ERROR_BAD_STATUS_LINE:
        case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
            activity.lastBad7Html = html;
            break;
        default:
        }
    }

}
