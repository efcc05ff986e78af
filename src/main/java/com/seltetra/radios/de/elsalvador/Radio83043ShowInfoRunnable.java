/*
 * Runnable that shows dialog 2 for an item without lookup data. Dialog 3 is removed and
 * dismissLoading runs, then the dialog is prepared. Title and description are taken from the item,
 * and the other mTrackInfo fields are emptied before the views update.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83043ShowInfoRunnable implements Runnable {


    final Radio83043 radio;

    final AudioItem item;

    Radio83043ShowInfoRunnable(Radio83043 radio, AudioItem itemParam) {
        this.radio = radio;
        item = itemParam;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.dismissLoading();

        radio.prepareTrackInfoDialog();
        radio.mTrackInfoTitle = item.title;
        radio.mTrackInfoArtist = "";
        radio.mTrackInfoAlbum = "";
        radio.mTrackInfoYear = "";
        radio.mTrackInfoShoutcast = "";
        radio.mTrackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.mShowingTrackInfo = true;
        radio.showDialog(2);
    }
}
