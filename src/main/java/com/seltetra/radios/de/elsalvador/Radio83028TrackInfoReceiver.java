package com.seltetra.radios.de.elsalvador;

/**
 * Fills the enclosing object's Track Info fields from the item plus an optional TrackInfo, then
 * shows dialog 2.
 */
final class Radio83028TrackInfoReceiver implements TrackInfoCallback
{

    private final Radio83028 enclosingObject;

    final AudioItem item;

    Radio83028TrackInfoReceiver (Radio83028 enclosingObject, AudioItem item)

    {
        super ();

        this.enclosingObject = enclosingObject;

        this.item = item;
    }

    //Called back with the Track Info, or with null if there is none.

    @Override
    public final void onTrackInfo (TrackInfo trackInfo)
    {

        // Dialog 3 and the async task are cleared before the fields are filled.
        enclosingObject.removeDialog (3);

        enclosingObject.cancelAsyncTask ();

        //Fill in the Track Info fields
        enclosingObject.trackInfoTitle = item.title;

        if (trackInfo != null)
        {

            //We got a Track Info object -- set the fields from it.
            enclosingObject.trackInfoArtist = trackInfo.artist;
            enclosingObject.trackInfoAlbum = trackInfo.album;
            enclosingObject.trackInfoYear = trackInfo.year;
        }
        else
        {
            //Otherwise clear those fields.
            enclosingObject.trackInfoArtist = "";
            enclosingObject.trackInfoAlbum = "";
            enclosingObject.trackInfoYear = "";
        }

        // The shoutcast field is always cleared on this path.
        enclosingObject.trackInfoShoutcast = "";
        enclosingObject.trackInfoDescription = item.description;

        // The log is written only after every field is set, so it sees this item's values.
        enclosingObject.writeTrackInfoToLog ();
        enclosingObject.showingTrackInfo = true;

        // The wake lock is released before the dialog is shown.
        enclosingObject.releaseWakeLock ();

        //And display the Track Info dialog.
        enclosingObject.showDialog (2);
    }
}
