/*
 * Reports a stream-info load for one Radio197090 item, passing a successful result to
 * radio.showTrackInfo.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197090AudioLoadListener implements StreamInfoTask.AudioLoadListener {
    final Radio197090 radio;
    final AudioItem item;
    
    Radio197090AudioLoadListener(Radio197090 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo) {radio.showTrackInfo(item, trackInfo);}

    @Override
    public final void onError(String html, int response) {
        // Only -3 and -1 keep the html, here in lastBad7Html; other codes do nothing.
        if (response == -3 || response == -1) {radio.lastBad7Html = html;}}}
