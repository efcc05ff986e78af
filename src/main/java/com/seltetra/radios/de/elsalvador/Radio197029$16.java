package com.seltetra.radios.de.elsalvador;

/**
 * Fills the track info fields for one item, caches them, then shows the dialog.
 */
final class Radio197029$16
    implements TrackInfoCallback
{

    final Radio197029 radio;
    final AudioItem item;

    @Override
    public final void onInfoLoaded(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        // The cache is invalidated before the fields change and saved after they are set.
        radio.invalidateCache();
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
        radio.saveToCache();
        radio.showingTrackInfo = true;
        radio.updateTrackInfoDialogLabels();
        radio.showDialog(2);
    }

    Radio197029$16(Radio197029 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
