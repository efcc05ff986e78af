package com.seltetra.radios.de.elsalvador;

/**
 * Fills the dialog fields from the track info, using empty strings when info is null, then shows
 * dialog 2.
 */
final class Radio83060$16 implements TrackInfoCallback {
    Radio83060$16(Radio83060 Radio83060, AudioItem paramAudioItem) {
        radio = Radio83060;
        item = paramAudioItem;
    }

    final Radio83060 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        Radio83060.access$5200(radio);
        radio.dialogStationName = item.name;
        if(info != null) {
            radio.dialogTitle = info.title;
            radio.dialogArtist = info.artist;
            radio.dialogAlbum = info.album;
        } else {
            radio.dialogTitle = "";
            radio.dialogArtist = "";
            radio.dialogAlbum = "";
        }
        radio.dialogNotes = "";
        radio.dialogDescription = item.description;
        Radio83060.access$5000(radio);
        // Set only after every field is filled.
        radio.dialogDataReady = true;
        Radio83060.access$5400(radio);
        radio.showDialog(2);
    }
}
