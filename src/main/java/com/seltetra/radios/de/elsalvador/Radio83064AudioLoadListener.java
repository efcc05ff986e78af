package com.seltetra.radios.de.elsalvador;

final class Radio83064AudioLoadListener implements StreamInfoTask.AudioLoadListener {
    final Radio83064 radio;
    final AudioItem item;

    Radio83064AudioLoadListener(Radio83064 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int errno) {
        // Only error codes -3 and -1 keep the HTML in lastBadHtml; every other code is ignored.
        if (errno != -3 && errno != -1) {
            return;
        }

        this.radio.lastBadHtml = html;
    }

    @Override
    public final void onLoaded(TrackInfo2 info) {
        this.radio.showTrackInfo(this.item, info);
    }
}
