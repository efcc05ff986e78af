package com.seltetra.radios.de.elsalvador;

/**
 * Fills the track info fields for one item, then shows the dialog.
 */
final class Radio197029TrackInfoCallback
    implements TrackInfoCallback
{

    final Radio197029 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        // The info task is forgotten before the fields change, the views reset after.
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // Title and description always come from the item. Artist, album and year come from
        // trackinfo, or are blank when it is null.
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfoState();
        radio.showDialog(2);
    }

    Radio197029TrackInfoCallback(Radio197029 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
