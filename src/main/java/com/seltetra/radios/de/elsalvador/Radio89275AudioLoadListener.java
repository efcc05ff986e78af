/*
 * Passes the result of a stream info query to the Radio89275 activity held in outer. A successful
 * load hands item and the fetched TrackInfo2 to outer.showTrackInfo. An error with code -3 or -1
 * stores the returned html in outer.lastBadHtml, and any other code changes nothing.
 */
package com.seltetra.radios.de.elsalvador;

import com.seltetra.radios.de.elsalvador.StreamInfoTask.AudioLoadListener;

final class Radio89275AudioLoadListener implements AudioLoadListener {
    final Radio89275 outer;
    final AudioItem item;

    Radio89275AudioLoadListener(final Radio89275 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final TrackInfo2 trackInfo2) {
        this.outer.showTrackInfo(this.item, trackInfo2);
    }
    
    @Override
    public final void onError(final String html, final int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.outer.lastBadHtml = html;
        }
    }
}
