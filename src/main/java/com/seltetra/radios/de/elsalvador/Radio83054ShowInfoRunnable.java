package com.seltetra.radios.de.elsalvador;

final class Radio83054ShowInfoRunnable
implements Runnable
{

    Radio83054ShowInfoRunnable(Radio83054 radio, AudioItem audioItem)
    {
        super();
        outer = radio;
        item = audioItem;
    }

final Radio83054 outer;
final AudioItem item;

    /**
     * No track info is passed here, so only title and description are set and every other
     * field is blanked.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.refreshTrackInfoState();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoYear = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
