/*
 * Fills the activity's track info fields from the item's own title and description, blanking
 * artist, album, year and server text, then shows dialog 2 after removing dialog 3.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio89270ShowInfoRunnable implements Runnable {
    Radio89270ShowInfoRunnable(Radio89270 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.updateTrackInfoDisplay();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        // Set before showDialog(2), which runs onPrepareDialog.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio89270 radio;
    final AudioItem item;
}
