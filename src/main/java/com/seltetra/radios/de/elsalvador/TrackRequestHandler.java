package com.seltetra.radios.de.elsalvador;

final class TrackRequestHandler implements StreamInfoTask.AudioLoadListener {
    final Radio83052 radio;
    final AudioItem item;

    TrackRequestHandler(Radio83052 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 streamInfo) {
        // Hands the resolved stream for this item to the radio.
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int error) {
        // Only a bad status line and a page that is not a status page keep the HTML in
        // lastBadHtml. Other codes are ignored.
        switch(error) {
            case StreamInfoTask.ERROR_BAD_STATUS_LINE:
            case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
                radio.lastBadHtml = html;
                break;
        }
    }
}
