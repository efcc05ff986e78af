package com.seltetra.radios.de.elsalvador;

final class Radio197099AudioLoadListener implements StreamInfoTask.AudioLoadListener {
    final Radio197099 radio;
    final AudioItem item;

    Radio197099AudioLoadListener(Radio197099 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 info2) {
        this.radio.showTrackInfo(item, info2);
    }

    @Override
    public final void onError(String message, int code) {
        // Codes -3 and -1 keep the message in lastBadHtml. All other codes are ignored.
        switch (code) {
        case -3:
        case -1:
            this.radio.lastBadHtml = message;
        }
    }
}
