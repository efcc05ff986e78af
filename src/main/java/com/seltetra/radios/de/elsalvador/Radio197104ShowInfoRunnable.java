/*
 * Fallback display of track info when no details could be read for an item. Dialog 3 is removed,
 * only the item's title and description are filled in, the other fields are blanked, and dialog 2
 * is shown after showingTrackInfo has been set to true.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197104ShowInfoRunnable
implements Runnable {
    final Radio197104 activity;
    final AudioItem item;

    Radio197104ShowInfoRunnable(Radio197104 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.refreshTrackInfoState();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
