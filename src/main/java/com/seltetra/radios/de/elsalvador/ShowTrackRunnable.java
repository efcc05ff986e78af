/*
 * Shows track info for an AudioItem with no looked-up metadata. It removes dialog 3 and clears the
 * old info, fills only the title and description from the item and blanks the rest, then shows
 * dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class ShowTrackRunnable implements Runnable {
    final Radio83052 radio;
    final AudioItem item;

    ShowTrackRunnable(Radio83052 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        // The state is refreshed here, before the fields are filled and before showingTrackInfo
        // becomes true.
        radio.refreshTrackInfoState();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoText();
        // The flag is set after the text is refreshed and before dialog 2 is shown.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
