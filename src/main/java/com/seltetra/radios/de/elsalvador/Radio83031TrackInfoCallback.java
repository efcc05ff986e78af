/*
 * Turns a TrackInfo result for one item into the radio's info fields, then replaces dialog 3 with
 * dialog 2. The item supplies title and description, the result supplies artist, album and year,
 * and the server text is always empty.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83031TrackInfoCallback implements TrackInfoCallback
{
    final Radio83031 radio;
    final AudioItem item;

    Radio83031TrackInfoCallback(Radio83031 radio, AudioItem audioItem)
    {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = this.item.title;
        // A null result blanks the three tag fields instead.
        if (info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfoDialog();
        radio.showDialog(2);
    }
}
