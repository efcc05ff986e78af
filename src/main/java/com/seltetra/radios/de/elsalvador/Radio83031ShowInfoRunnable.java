/*
 * Posted Runnable that replaces the radio's dialog 3 with dialog 2 when no lookup result exists.
 * After the radio's track info state is cleared and refreshed, title and description are taken
 * from the item and artist, album, year and server text are set to empty strings.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83031ShowInfoRunnable implements Runnable
{
    final Radio83031 radio;
    final AudioItem item;

    Radio83031ShowInfoRunnable(Radio83031 radio, AudioItem audioItem)
    {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.refreshTrackInfoDialog();
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
