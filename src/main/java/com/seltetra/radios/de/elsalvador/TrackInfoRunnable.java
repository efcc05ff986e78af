/*
 * Runnable that shows dialog 2 for an AudioItem using only its title and description, with artist,
 * album, year and shoutcast set to empty strings.
 */
package com.seltetra.radios.de.elsalvador;

final class TrackInfoRunnable implements Runnable
{
    final Radio83035 radio;

    final AudioItem item;

    TrackInfoRunnable(Radio83035 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);

        radio.resetTrackInfoState();
        // Unlike TrackInfoCallbackImpl, the display update runs here before the fields are filled
        // and before showingTrackInfo becomes true.
        radio.updateTrackInfoDisplay();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.refreshTrackInfoViews();

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
