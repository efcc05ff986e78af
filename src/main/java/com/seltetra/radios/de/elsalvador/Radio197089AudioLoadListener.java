/*
 * Reports a stream-info load for one Radio197089 item: success goes to radio.showTrackInfo with
 * the captured item, and some failures keep the returned html.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197089AudioLoadListener implements StreamInfoTask.AudioLoadListener {
    final Radio197089 radio;
    final AudioItem item;

    Radio197089AudioLoadListener(Radio197089 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int errorId) {
        switch (errorId) {
            // Only -3 and -1 store html in lastBadHtml; other codes are ignored.
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
        }
    }
}
