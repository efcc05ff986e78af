/*
 * On receiving track info, removes dialog 3 and detaches itself and the callback, fills the
 * radio's fields from the item and the info, updates the dialog and shows dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class TrackInfoReceiver implements TrackInfoCallback
{
    final Radio197031 radio;
    final AudioItem item;

    TrackInfoReceiver(
        Radio197031 radio,
        AudioItem item
    ) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        radio.removeDialog(3);

        radio.removeTrackInfoReceiver();

        radio.trackInfoTitle = (item.title);
        // A null info still shows the dialog, with artist, album and year empty.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoDialog();
        radio.showingTrackInfo = true;

        radio.removeTrackInfoCallback();

        radio.showDialog(2);
    }
}
