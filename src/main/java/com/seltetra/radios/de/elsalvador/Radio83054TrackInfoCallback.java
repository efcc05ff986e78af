package com.seltetra.radios.de.elsalvador;

final class Radio83054TrackInfoCallback
implements TrackInfoCallback
{

    Radio83054TrackInfoCallback(Radio83054 radio, AudioItem audioItem)
    {
        super();
        outer = radio;
        item = audioItem;
    }

final Radio83054 outer;
final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, year and album, so no values from an earlier station
        // remain.
        if(trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoYear = trackInfo.year;
            outer.trackInfoAlbum = trackInfo.album;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoYear = "";
            outer.trackInfoAlbum = "";
        }
        // The stream status is always cleared, whatever trackInfo holds.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoState();
        outer.showDialog(2);
    }
}
