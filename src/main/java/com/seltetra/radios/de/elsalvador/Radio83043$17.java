package com.seltetra.radios.de.elsalvador;

final class Radio83043$17 implements Runnable {


    final Radio83043 radio;

    final AudioItem item;

    Radio83043$17(Radio83043 paramRadio, AudioItem itemParam) {
        radio = paramRadio;
        item = itemParam;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        Radio83043.dismissLoading(radio);

        Radio83043.prepareTrackInfoDialog(radio);
        // This is the fallback without fetched info: only title and description come from the
        // item, and the other fields are blanked.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio83043.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
