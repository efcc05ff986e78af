package com.seltetra.radios.de.elsalvador;

final class Radio83054$17
implements Runnable
{

    Radio83054$17(Radio83054 radio, AudioItem audioItem)
    {
        super();
        outer = radio;
        item = audioItem;
    }

final Radio83054 outer;
final AudioItem item;

    /**
     * No track info is passed here, so only station name and stream URL are set and every other
     * field is blanked.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Radio83054.access$5200(outer);
        Radio83054.access$5400(outer);
        outer.infoStationName = item.name;
        outer.infoArtist = "";
        outer.infoTitle = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoStreamUrl = item.streamUrl;
        Radio83054.access$5000(outer);
        outer.showTrackInfo = true;
        outer.showDialog(2);
    }
}
