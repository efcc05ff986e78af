package com.seltetra.radios.de.elsalvador;

final class Radio83066AudioLoadListener implements StreamInfoTask.AudioLoadListener {
    final Radio83066 radio;
    final AudioItem item;

    Radio83066AudioLoadListener(final Radio83066 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo2) {
        radio.showStreamInfo(item, trackInfo2);
    }

    @Override
    public final void onError(String htmlText, int problem) {
        // Only problem codes ERROR_BAD_STATUS_LINE and ERROR_NOT_STATUS_PAGE keep the HTML in
        // lastBadHtml. Every other code is dropped without any effect.
        if (problem == StreamInfoTask.ERROR_BAD_STATUS_LINE || problem == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
            radio.lastBadHtml = htmlText;
        }
    }
}
