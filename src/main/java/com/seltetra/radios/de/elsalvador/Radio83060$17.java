package com.seltetra.radios.de.elsalvador;

/**
 * Same result as a null track info: clears title, artist, album and notes, then shows dialog 2.
 */
final class Radio83060$17 implements Runnable {
    Radio83060$17(Radio83060 Radio83060, AudioItem paramAudioItem1) {
        radio = Radio83060;
        item = paramAudioItem1;
    }

    final Radio83060 radio;
    final AudioItem item;

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio83060.access$5200(radio);
        Radio83060.access$5400(radio);
        radio.dialogStationName = item.name;
        radio.dialogTitle = "";
        radio.dialogArtist = "";
        radio.dialogAlbum = "";
        radio.dialogNotes = "";
        radio.dialogDescription = item.description;
        Radio83060.access$5000(radio);
        radio.dialogDataReady = true;
        radio.showDialog(2);
    }
}
