/*
 * Shows track info for one AudioItem without any lookup: it resets the owner's lookup state
 * through clearTrackInfo and refreshTrackInfoState, writes the item's fields, calls
 * updateTrackInfoViews, sets showingTrackInfo and replaces dialog 3 with dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197021ShowInfoRunnable implements Runnable
{
    final Radio197021 owner;
    final AudioItem item;

    Radio197021ShowInfoRunnable(Radio197021 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Title and description come from the item. Artist, album and year are left empty.
        owner.removeDialog(3);

        owner.clearTrackInfo();
        owner.refreshTrackInfoState();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateTrackInfoViews();

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
