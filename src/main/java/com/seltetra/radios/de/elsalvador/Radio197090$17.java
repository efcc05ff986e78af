package com.seltetra.radios.de.elsalvador;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio197090 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio197090 paramRadio197090, AudioItem paramAudioItem) {
        radio = paramRadio197090;
        item = paramAudioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio197090.clearTrackInfoState(radio);
        Radio197090.showRefreshAction(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio197090.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);}}
