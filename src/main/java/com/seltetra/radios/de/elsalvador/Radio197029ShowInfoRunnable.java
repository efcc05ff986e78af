/*
 * Closes the progress dialog, clears the radio's pending lookup state, and fills the track info
 * fields from the item's title and description alone before showing dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

/**
 * Fallback that shows track info using only the item's title and description.
 */
final class Radio197029ShowInfoRunnable
    implements Runnable
{

    final Radio197029 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.refreshTrackInfoState();
        radio.trackInfoTitle = item.title;
        // These four fields are blanked so that no values from an earlier lookup stay in the
        // fields.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio197029ShowInfoRunnable(Radio197029 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
