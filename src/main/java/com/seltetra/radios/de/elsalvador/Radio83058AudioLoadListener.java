/*
 * Receives the stream info result for one AudioItem and passes successful TrackInfo2 data to the
 * Radio83058 screen. On error it only stores the html in lastBadHtml for the two bad status page
 * reasons.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83058AudioLoadListener implements StreamInfoTask.AudioLoadListener {
    private final Radio83058 radio;
    private final AudioItem item;

    Radio83058AudioLoadListener(final Radio83058 radio,
            final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo2) {
        // The item captured at construction goes along with the loaded info, so the screen shows
        // data for the item that was requested.
        radio.showTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onError(String html, int reason) {
        // Only reasons -3 and -1 keep the returned html in lastBadHtml. Every other value is
        // ignored.
        switch (reason) {
        case StreamInfoTask.ERROR_BAD_STATUS_LINE:
        case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
            radio.lastBadHtml = html;
            break;
        default:
            break;
        }
    }
}
