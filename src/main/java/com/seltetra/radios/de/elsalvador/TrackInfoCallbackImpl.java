package com.seltetra.radios.de.elsalvador;

final class TrackInfoCallbackImpl implements TrackInfoCallback
{
    final Radio83035 outer;

    final AudioItem item;

    TrackInfoCallbackImpl(Radio83035 radio83035, AudioItem item)
    {
        outer = radio83035;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        outer.removeDialog(3);
        outer.resetTrackInfoState();

        // Title and description always come from the item. A null info blanks artist, album and
        // year so values from an earlier track are not shown.
        outer.trackInfoTitle = item.title;
        if (info != null)
        {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.updateTrackInfoDisplay();

        outer.showDialog(2);

    }
}
