/*
 * Shows track info for an item from its own title and description alone: it clears artist, album,
 * year and shoutcast, drops any pending receiver and callback, and replaces dialog 3 with dialog
 * 2.
 */
package com.seltetra.radios.de.elsalvador;

final class ShowTrackInfoTask implements Runnable
{
    final AudioItem item;
    final Radio197031 radio;

    ShowTrackInfoTask(final Radio197031 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.removeTrackInfoReceiver();
        radio.removeTrackInfoCallback();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoDialog();
        radio.showingTrackInfo = true;
        radio.showDialog(2);

    }
}
