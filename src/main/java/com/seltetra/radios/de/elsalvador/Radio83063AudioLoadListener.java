package com.seltetra.radios.de.elsalvador;

/**
 * Handles the result of a stream info lookup for one audio item.
 */
final class Radio83063AudioLoadListener implements StreamInfoTask.AudioLoadListener {

    final Radio83063 radio;
    final AudioItem audioItem;

    Radio83063AudioLoadListener(final Radio83063 radio,
                 final AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(final TrackInfo2 trackInfo2) {
        radio.showTrackInfo(audioItem, trackInfo2);
    }

    @Override
    public final void onError(String source, int errorCode) {
        // Codes ERROR_BAD_STATUS_LINE and ERROR_NOT_STATUS_PAGE both store the source in
        // radio.lastBadHtml. Every other code is ignored, and the UI is left unchanged.
        switch (errorCode) {
            case StreamInfoTask.ERROR_BAD_STATUS_LINE:
                // fallthru
            case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
                radio.lastBadHtml = source;
                break;
            default:
                break;
        }
    }
}
