package com.seltetra.radios.de.elsalvador;

final class TrackInfoRunnable implements Runnable
{
    final Radio83035 outer;

    final AudioItem item;

    TrackInfoRunnable(Radio83035 radio83035, AudioItem item)
    {
        outer = radio83035;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);

        outer.resetTrackInfoState();
        // This refreshes the display on the reset state, before the fields below are filled and
        // the views refreshed.
        outer.updateTrackInfoDisplay();

        outer.trackInfoTitle = item.title;
        // No TrackInfo exists on this path, so only the item's own title and description are
        // shown.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.refreshTrackInfoViews();

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
