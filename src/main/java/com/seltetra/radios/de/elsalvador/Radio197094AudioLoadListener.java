/*
 * Forwards a StreamInfoTask result for one AudioItem to its Radio197094, where loaded track info
 * goes to showTrackInfo together with that item.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197094AudioLoadListener implements StreamInfoTask.AudioLoadListener {
    final Radio197094 radio;
    final AudioItem item;

    Radio197094AudioLoadListener(Radio197094 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo) {
        this.radio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String error, int resultCode) {
        // Only codes -3 and -1 keep the error string in lastBadHtml; any other code is ignored.
        if ((resultCode == -3) || (resultCode == -1)) {
            this.radio.lastBadHtml = error;
        }
    }
}
