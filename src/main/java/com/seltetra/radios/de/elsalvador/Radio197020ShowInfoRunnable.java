/*
 * Fills the owner's track info fields from one AudioItem alone, taking the title and description
 * from the item and leaving every other field empty, then marks the info as showing and swaps
 * dialog 3 for dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197020ShowInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
      outer.removeDialog(3);
      outer.clearTrackInfo();
        
      outer.refreshTrackInfoState();
      outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.updateTrackInfoViews();
      outer.showingTrackInfo = true;
      outer.showDialog(2);
    }

    final Radio197020 outer;
    final AudioItem item;

    Radio197020ShowInfoRunnable(final Radio197020 outer, final AudioItem item)
    {
        super();
        this.outer = outer;
        this.item = item;
    }
}
