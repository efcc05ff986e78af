/*
 * Closes dialog 3, resets the activity's track info, assigns every field, then updates the views
 * and shows dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

/**
 * Same display as the callback with a null result: only title and description come from the item.
 */
final class Radio83040ShowInfoRunnable implements Runnable {
    final Radio83040 outer;
    final AudioItem item;

    Radio83040ShowInfoRunnable(Radio83040 radio, AudioItem audioitem) {
        super();
        this.outer = radio;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        // Runs before the fields are assigned, unlike Radio83040TrackInfoCallback, which calls it
        // after updateTrackInfoViews.
        this.outer.refreshTrackInfoState();
        this.outer.trackInfoTitle = this.item.title;
        // Blanked here so an earlier track's artist, album and year are not shown.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
