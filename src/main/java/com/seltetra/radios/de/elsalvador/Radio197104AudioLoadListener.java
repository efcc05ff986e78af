package com.seltetra.radios.de.elsalvador;

final class Radio197104AudioLoadListener
implements StreamInfoTask.AudioLoadListener {
    final Radio197104 activity;
    final AudioItem item;

    Radio197104AudioLoadListener(Radio197104 radio197104, AudioItem audioItem) {
        this.activity = radio197104;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo2) {
        this.activity.showTrackInfo(this.item, trackInfo2);
    }

    @Override
    public final void onError(String string, int n) {
        // Only error codes -3 and -1 store the string in lastBad7Html; other codes are ignored.
        if (n == -3 || n == -1) {
            this.activity.lastBad7Html = string;
        }
    }
}
