/*
 * Passes a StreamInfoTask status result for one AudioItem to Radio89276.showTrackInfo, and on a
 * failed lookup first keeps the page that was read.
 */
package com.seltetra.radios.de.elsalvador;

import com.seltetra.radios.de.elsalvador.StreamInfoTask.AudioLoadListener;

final class Radio89276AudioLoadListener implements AudioLoadListener {
    private final AudioItem item;
    private final Radio89276 radio;

    Radio89276AudioLoadListener(Radio89276 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo) {
        this.radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int errCode) {
        // Codes -1 and -3 come with a page that was read; -2 comes with null html and leaves
        // lastBadHtml as it was.
        switch (errCode) {
            case -3:
            case -1:
                this.radio.lastBadHtml = html;
        }
    }
}
