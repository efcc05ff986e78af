package com.seltetra.radios.de.elsalvador;

/**
 * Forwards stream lookup results to the radio. Track info goes to showStreamInfo, and only some
 * result codes update lastBadHtml.
 */
final class Radio249190AudioLoadListener implements StreamInfoTask.AudioLoadListener {
    final Radio249190 radio;
    final AudioItem item;

    Radio249190AudioLoadListener(Radio249190 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 info) {
        radio.showStreamInfo(item, info);
    }

    @Override
    public final void onError(String html, int reason) {
        // Only a page that is not a status page or a bad status line keeps the page
        switch (reason) {
            case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
            case StreamInfoTask.ERROR_BAD_STATUS_LINE:
                radio.lastBadHtml = html;
                break;
            // Any other reason leaves the previously stored lastBadHtml as it was.
            default:
                break;
        }
        return;
    }

}
