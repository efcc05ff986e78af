/*
 * Swaps dialog 3 for dialog 2 on Radio83048 and shows an audio item's own details without any
 * lookup.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83048ShowInfoRunnable
        implements Runnable {

    @Override
    public final void run() {
        // Dialog 3 is closed first, so it is not left on screen under dialog 2.
        radio.removeDialog(3);
        // Fills dialog 2 with the item's own title and description, and clears the other track
        // fields.
        radio.clearTrackInfo();
        radio.refreshTrackInfoState();
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.updateTrackViews();
        // The flag is set before showDialog(2), so it is already true when dialog 2 opens.
        radio.trackInfoShowing = true;
        radio.showDialog(2);
    }

    final Radio83048 radio;

    Radio83048ShowInfoRunnable(Radio83048 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    final AudioItem item;

}
