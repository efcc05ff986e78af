package com.seltetra.radios.de.elsalvador;

/**
 * Fallback that shows only the item's own title and description, without a TrackInfo lookup.
 */
final class TrackInfoDefaultsRunnable implements Runnable
{

    private final Radio83028 enclosingObject;

    final AudioItem item;

    TrackInfoDefaultsRunnable(Radio83028 enclosingObject, AudioItem item)
    {

        super ();

        this.enclosingObject = enclosingObject;

        this.item = item;
    }

    @Override
    public final void run()
    {
        enclosingObject.removeDialog(3);

        enclosingObject.cancelAsyncTask ();

        enclosingObject.releaseWakeLock();

        //Fill in the Track Info fields
        enclosingObject.trackInfoTitle = item.title;

        //Only the item's own title and description are shown; the other fields are cleared.
        enclosingObject.trackInfoArtist = "";
        enclosingObject.trackInfoAlbum = "";
        enclosingObject.trackInfoYear = "";

        enclosingObject.trackInfoShoutcast = "";
        enclosingObject.trackInfoDescription = item.description;
        // The log is written after every field is set, and before the dialog is shown.
        enclosingObject.writeTrackInfoToLog ();

        //And display the Track Info dialog.
        enclosingObject.showingTrackInfo = true;
        enclosingObject.showDialog(2);
    }
}
