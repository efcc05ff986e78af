/*
 * Reports a stream-info load for one Radio197032 item: success passes the item and the loaded info
 * to radio.showTrackInfo, and some failures keep the returned html.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197032AudioLoadListener implements StreamInfoTask.AudioLoadListener {
    final Radio197032 radio;
    final AudioItem item;

    Radio197032AudioLoadListener(Radio197032 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 streamTrackInfo) {
        radio.showTrackInfo(item, streamTrackInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
        default:
            break;
        // Only -3 and -1 store html in lastBadHtml; -2 and every other code leave it unchanged.
        case -3: 
        case -1: 
            radio.lastBadHtml = html;
            // fall through
        case -2: 
            break;
        }
    }
}
