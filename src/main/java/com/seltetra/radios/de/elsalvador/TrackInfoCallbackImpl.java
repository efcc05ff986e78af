/*
 * Fills the Radio83035 track info fields for one AudioItem from a TrackInfo result, then shows
 * dialog 2; the title and description always come from the item.
 */
package com.seltetra.radios.de.elsalvador;

final class TrackInfoCallbackImpl implements TrackInfoCallback
{
    final Radio83035 radio;

    final AudioItem item;

    TrackInfoCallbackImpl(Radio83035 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        radio.removeDialog(3);
        radio.resetTrackInfoState();

        radio.trackInfoTitle = item.title;
        // A null info still reaches showDialog(2), just with empty artist, album and year strings.
        if (info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always emptied here, whatever info holds.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.updateTrackInfoDisplay();

        radio.showDialog(2);

    }
}
