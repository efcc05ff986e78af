package com.seltetra.radios.de.elsalvador;

final class Radio197088ShowInfoRunnable implements Runnable {

    final AudioItem item;

    final Radio197088 radio;

    @Override
    public final void run() {
        // Fills the same fields as the null-result case in Radio197088TrackInfoCallback, but here
        // updateTrackInfoDisplay runs before they are set rather than after.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.updateTrackInfoDisplay();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateNowPlaying();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio197088ShowInfoRunnable(Radio197088 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
}
