package com.seltetra.radios.de.elsalvador;

/**
 * Passes stream info for item to radio. Errors -1 and -3 keep the returned HTML, and other
 * codes are ignored.
 */
final class Radio83060AudioLoadListener implements StreamInfoTask.AudioLoadListener {
    Radio83060AudioLoadListener(Radio83060 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    final Radio83060 radio;
    final AudioItem item;

    @Override
    public final void onLoaded(TrackInfo2 result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int error) {
        if(error == StreamInfoTask.ERROR_BAD_STATUS_LINE || error == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
            radio.lastBad7Html = html;
        }
    }
}
