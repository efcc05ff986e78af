package com.seltetra.radios.de.elsalvador;

final class Radio83064AudioLoadListener implements StreamInfoTask.AudioLoadListener {
    final Radio83064 radio;
    final AudioItem item;

    Radio83064AudioLoadListener(Radio83064 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int errno) {
        // Only error codes ERROR_BAD_STATUS_LINE and ERROR_NOT_STATUS_PAGE keep the HTML in
        // lastBadHtml; every other code is ignored.
        if (errno != StreamInfoTask.ERROR_BAD_STATUS_LINE && errno != StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
            return;
        }

        this.radio.lastBadHtml = html;
    }

    @Override
    public final void onLoaded(TrackInfo2 info) {
        this.radio.showTrackInfo(this.item, info);
    }
}
