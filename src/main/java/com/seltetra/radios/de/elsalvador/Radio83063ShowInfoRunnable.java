/*
 * Shows dialog 2 for an item without a lookup result. It first removes dialog 3 and calls the
 * static Radio83063 helpers to clear and refresh track-info state, then fills title and
 * description from the item and blanks the rest.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83063ShowInfoRunnable implements Runnable {

    final Radio83063 radio;
    final AudioItem audioItem;

    Radio83063ShowInfoRunnable(final Radio83063 radio,
                 final AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio83063.clearTrackInfoState(radio);
        Radio83063.refreshTrackInfoViews(radio);
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        // Called once all six fields are set, before the flag is raised and the dialog shown.
        Radio83063.updateTrackInfoUi(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
