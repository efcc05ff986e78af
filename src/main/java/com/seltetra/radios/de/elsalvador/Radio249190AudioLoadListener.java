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
    public final void onError(String url, int resultId) {
        // Only result codes -1 and -3 keep the url
        switch (resultId) {
            case -1:
            case -3:
                radio.lastBadHtml = url;
                break;
            // Any other result code leaves the previously stored lastBadHtml as it was.
            default:
                break;
        }
        return;
    }

}
