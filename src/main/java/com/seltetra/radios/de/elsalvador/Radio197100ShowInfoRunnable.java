/*
 * Swaps the getting-track-info progress dialog for the track info dialog, filled from the item
 * alone. The title and description come from the item, and artist, album, year and shoutcast are
 * blanked. The owner's helpers run first and showingTrackInfo is set before showDialog.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197100ShowInfoRunnable implements Runnable {
    final Radio197100 owner;
    final AudioItem item;

    Radio197100ShowInfoRunnable(Radio197100 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Radio197100.DIALOG_GETTING_TRACK_INFO);
        Radio197100.cancelTrackInfoRequest(owner);

        Radio197100.resetTrackInfoDialog(owner);

        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";

        owner.trackShoutcast = "";
        owner.trackDescription = item.description;

        Radio197100.updateTrackInfo(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(Radio197100.DIALOG_TRACK_INFO);
    }
}
