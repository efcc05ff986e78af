/*
 * Opens track info dialog 2 for one AudioItem, using only the item's title and description and
 * blanking the artist, album, year and shoutcast fields.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83058ShowInfoRunnable implements Runnable {

    private final Radio83058 radio;
    private final AudioItem item;
    
    Radio83058ShowInfoRunnable(final Radio83058 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    public final void run() {
        // Dialog 3 is removed and old track info is cleared before the new fields are set.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.refreshTrackInfoState();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        // The flag is set after the views are refreshed and just before the dialog is shown.
        radio.trackInfoShowing = true;
        radio.showDialog(2);            
    }

}
