package com.seltetra.radios.de.elsalvador;

final class Radio197021$16 implements TrackInfoCallback
{
    final Radio197021 owner;
    final AudioItem item;

    Radio197021$16(Radio197021 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);

        Radio197021.access$5200(owner);

        owner.infoTitle = item.title;

        // Without track info the fields are blanked, so values from an earlier item do not remain.
        if(ti != null)
        {
            owner.infoArtist = ti.artist;
            owner.infoAlbum = ti.album;
            owner.infoGenre = ti.genre;
        }
        else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }

        // The comment is always cleared, and the URL always comes from the item.
        owner.infoComment = "";
        owner.infoUrl = item.url;

        Radio197021.access$5000(owner);

        owner.infoRequested = true;
        Radio197021.access$5400(owner);

        owner.showDialog(2);
    }
}
