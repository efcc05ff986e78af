package com.seltetra.radios.de.elsalvador;

/**
 * Fallback that shows only the item's own title and description, without a TrackInfo lookup.
 */
final class TrackInfoDefaultsRunnable implements Runnable
{

    private final Radio83028 radio;

    final AudioItem item;

    TrackInfoDefaultsRunnable(Radio83028 radio, AudioItem item)
    {

        super ();

        this.radio = radio;

        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);

        radio.cancelAsyncTask ();

        radio.releaseWakeLock();

        //Fill in the Track Info fields
        radio.trackInfoTitle = item.title;

        //Only the item's own title and description are shown; the other fields are cleared.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The log is written after every field is set, and before the dialog is shown.
        radio.writeTrackInfoToLog ();

        //And display the Track Info dialog.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
