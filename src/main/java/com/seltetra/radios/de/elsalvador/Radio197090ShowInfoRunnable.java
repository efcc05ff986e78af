/*
 * When run, this closes dialog 3 on its Radio197090 and opens dialog 2 with only the item's title
 * and description.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197090ShowInfoRunnable implements Runnable {
    final Radio197090 radio;
    final AudioItem item;

    Radio197090ShowInfoRunnable(Radio197090 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.showRefreshAction();
        radio.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast text are blanked explicitly so values from a
        // previously shown item do not carry into this dialog.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);}}
