/*
 * Shows the info dialog for one AudioItem using only the item's own title and description,
 * blanking the album, artist, year and shoutcast fields before dialog 2 opens.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio178044ShowInfoRunnable implements Runnable
{
    final Radio178044 outer;
    final AudioItem item;
    
    Radio178044ShowInfoRunnable(final Radio178044 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Same outcome as the track-info listener with no info, but refreshTrackInfoState runs
        // here before the fields are filled.
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.refreshTrackInfoState();
        this.outer.trackInfoTitle = this.item.title;
        // The chained assignment sets all four fields to the same empty string.
        this.outer.trackInfoAlbum = (this.outer.trackInfoArtist = (this.outer.trackInfoYear = (this.outer.trackInfoShoutcast = "")));
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        // The flag is set after the views are updated and just before dialog 2 is shown.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
