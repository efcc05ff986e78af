package com.seltetra.radios.de.elsalvador;

final class Radio197021$17 implements Runnable
{
    final Radio197021 owner;
    final AudioItem item;

    Radio197021$17(Radio197021 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Title and URL come from the item. Artist, album and genre are left empty.
        owner.removeDialog(3);

        Radio197021.access$5200(owner);
        Radio197021.access$5400(owner);

        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";

        owner.infoComment = "";
        owner.infoUrl = item.url;

        Radio197021.access$5000(owner);

        // Marked requested before dialog 2 is shown.
        owner.infoRequested = true;
        owner.showDialog(2);
    }
}
