package com.seltetra.radios.de.elsalvador;

/**
 * Hands loaded track info to the activity and keeps the response text of failed loads.
 */
final class Radio197103AudioLoadListener implements StreamInfoTask.AudioLoadListener {
    final Radio197103 radio;
    final AudioItem item;

    Radio197103AudioLoadListener(Radio197103 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo) {
        // The item captured at creation is passed along with the fetched info.
        radio.showTrackInfo(item, trackInfo);
    }

    // only the response codes -3 and -1 keep the response text
    @Override
    public final void onError(String responseText, int responseCode) {
        switch(responseCode) {
            case -3:
            case -1:
            break;
            default:
            return;
        }
        // Other codes leave lastBadHtml as it was, so it keeps the text of the last -3 or -1
        // failure.
        radio.lastBadHtml = responseText;
    }
}
