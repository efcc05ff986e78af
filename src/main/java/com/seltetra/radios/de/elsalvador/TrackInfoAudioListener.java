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
    public final void onError(final String s, final int n) {
        // Only codes -3 and -1 keep the response text in lastBadHtml. Every other error is
        // ignored.
        if (n == -3 || n == -1) {
            this.radio.lastBadHtml = s;
        }
    }
}
