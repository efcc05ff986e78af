package com.seltetra.radios.de.elsalvador;

/**
 * Fallback used when no track info is available: shows dialog 2 with only the item's own title and
 * description.
 */
final class Radio249187ShowInfoRunnable implements Runnable {
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.refreshTrackInfoState();
        outer.trackInfoTitle = item.title;
        // Cleared explicitly, so values from an earlier item are not shown.
        outer.trackInfoArtist = "";
        outer.trackInfoYear = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Radio249187 outer;;

    final AudioItem item;

    Radio249187ShowInfoRunnable(Radio249187 radio249187, AudioItem item) {
        super();
        outer = radio249187;
        this.item = item;
    }
}
