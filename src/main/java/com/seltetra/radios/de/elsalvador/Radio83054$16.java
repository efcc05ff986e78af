package com.seltetra.radios.de.elsalvador;

final class Radio83054$16
implements TrackInfoCallback
{

    Radio83054$16(Radio83054 radio, AudioItem audioItem)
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
        Radio83054.access$5200(outer);
        outer.infoStationName = item.name;
        // A null trackInfo blanks artist, title and album, so no values from an earlier station
        // remain.
        if(trackInfo != null)
        {
            outer.infoArtist = trackInfo.artist;
            outer.infoTitle = trackInfo.title;
            outer.infoAlbum = trackInfo.album;
        } else
        {
            outer.infoArtist = "";
            outer.infoTitle = "";
            outer.infoAlbum = "";
        }
        // The comment is always cleared, whatever trackInfo holds.
        outer.infoComment = "";
        outer.infoStreamUrl = item.streamUrl;
        Radio83054.access$5000(outer);
        outer.showTrackInfo = true;
        Radio83054.access$5400(outer);
        outer.showDialog(2);
    }
}
