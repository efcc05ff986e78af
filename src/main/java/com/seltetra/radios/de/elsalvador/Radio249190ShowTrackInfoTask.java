package com.seltetra.radios.de.elsalvador;

/**
 * Fallback when no track info is available. It sets the same fields as the callback's null-info
 * path.
 */
final class Radio249190ShowTrackInfoTask implements Runnable {
    final Radio249190 radio;
    final AudioItem item;

    Radio249190ShowTrackInfoTask(Radio249190 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        radio.onTrackInfoLoaded();

        // The notification is refreshed here, before the track fields below are reassigned.
        radio.displayTrackInfoInNotification();

        //TrackInfo not available
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackGenre = "";
        radio.trackComment = "";
        radio.trackUrl = item.url;

        radio.showShareButtonInOptionsMenu();

        radio.trackInfoReady = true;
        radio.showDialog(2);
        return;
    }
}
