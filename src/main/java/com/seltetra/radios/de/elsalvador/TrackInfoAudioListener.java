package com.seltetra.radios.de.elsalvador;

final class TrackInfoAudioListener implements StreamInfoTask.AudioLoadListener {

    final Radio197101 radio;
    final AudioItem item;

    TrackInfoAudioListener(final Radio197101 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackInfo2 trackInfo2) {
        this.radio.showTrackInfo(this.item, trackInfo2);
    }

    @Override
    public final void onError(final String html, final int error) {
        // Only a bad status line and a page that is not a status page keep the response text in
        // lastBadHtml. Every other error is ignored.
        if (error == StreamInfoTask.ERROR_BAD_STATUS_LINE || error == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
            this.radio.lastBadHtml = html;
        }
    }
}
