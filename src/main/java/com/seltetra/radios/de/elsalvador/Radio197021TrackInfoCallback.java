/*
 * Receives tag data for one AudioItem and shows it in the owner's track info dialog, replacing
 * dialog 3 with dialog 2. All fields are written before updateTrackInfoViews runs, and
 * refreshTrackInfoState is called after showingTrackInfo is set.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197021TrackInfoCallback implements TrackInfoCallback
{
    final Radio197021 owner;
    final AudioItem item;

    Radio197021TrackInfoCallback(Radio197021 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti)
    {
        owner.removeDialog(3);

        owner.clearTrackInfo();

        owner.trackInfoTitle = item.title;

        // Without a TrackInfo the three tag fields become empty strings rather than null.
        if(ti != null)
        {
            owner.trackInfoArtist = ti.artist;
            owner.trackInfoAlbum = ti.album;
            owner.trackInfoYear = ti.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // The stream info is always cleared, and the description always comes from the item.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateTrackInfoViews();

        owner.showingTrackInfo = true;
        owner.refreshTrackInfoState();

        owner.showDialog(2);
    }
}
