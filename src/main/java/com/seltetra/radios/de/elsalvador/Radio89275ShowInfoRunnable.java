/*
 * Copies one item's title and description into the outer activity's info fields, then swaps
 * progress dialog 3 for info dialog 2, all through the outer activity's methods.
 */
package com.seltetra.radios.de.elsalvador;

/**
 * Shows dialog 2 for this item with only its title and description; every other info field is blanked.
 */
final class Radio89275ShowInfoRunnable implements Runnable {
    final Radio89275 outer;
    final AudioItem item;

    Radio89275ShowInfoRunnable(final Radio89275 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.refreshTrackInfoState();
        this.outer.trackInfoTitle = this.item.title;
        // Empty strings overwrite any artist, album, year and comment left over from an earlier
        // item.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        // The flag is set before showDialog(2) is called.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
