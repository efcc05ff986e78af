/*
 * Shows the track info dialog for an item using only its own data. It removes the getting-info
 * dialog, cancels any pending request and resets the dialog, then fills the radio's title and
 * description from the item and empties artist, album, year and Shoutcast. Finally it sets
 * showingTrackInfo and shows the dialog.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197101ShowTrackInfoTask implements Runnable {

    final Radio197101 radio;
    final AudioItem item;

    Radio197101ShowTrackInfoTask(final Radio197101 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(Radio197101.DIALOG_GETTING_TRACK_INFO);
        Radio197101.cancelTrackInfoRequest(this.radio);
        Radio197101.resetTrackInfoDialog(this.radio);
        this.radio.trackTitle = this.item.title;
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        Radio197101.updateTrackInfo(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(Radio197101.DIALOG_TRACK_INFO);
    }
}
