/*
 * Carries the outcome of a stream info lookup for one AudioItem back to its Radio197088. A loaded
 * result goes with that item to showTrackInfo, and a failure may record the response html on the
 * activity.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197088AudioLoadListener implements StreamInfoTask.AudioLoadListener {

    final Radio197088 radio;

    final AudioItem item;

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the html in lastBadHtml; every other code is ignored.
        switch (errorCode) {
            default:
                break;

            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
        }
    }

    @Override
    public final void onLoaded(TrackInfo2 streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    Radio197088AudioLoadListener(Radio197088 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

}
