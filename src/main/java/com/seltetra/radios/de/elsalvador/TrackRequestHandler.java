package com.seltetra.radios.de.elsalvador;

final class TrackRequestHandler implements com.seltetra.radios.de.elsalvador.StreamInfoTask.AudioLoadListener {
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
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored.
        switch(code) {
            case -3:
            case -1:
                radio.lastBadHtml = message;
                break;
        }
    }
}
