/*
 * Receives the result of a stream info lookup for one AudioItem and passes it to the Radio83028
 * that created the listener. A loaded TrackInfo2 updates that item's entry in the playlist. An
 * error stores its text in lastBadHtml only for certain codes.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83028TrackInfoLoadListener implements StreamInfoTask.AudioLoadListener
{


    private final Radio83028 enclosingObject;

    final AudioItem item;

    Radio83028TrackInfoLoadListener(Radio83028 enclosingObject, AudioItem item)
    {
        super ();

        this.enclosingObject = enclosingObject;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo)

    {
        enclosingObject.updateTrackInfoInPlaylist (item, trackInfo);
    }

    @Override
    public final void onError(String audioLoadError, int errorCode)
    {
        //Only the error codes ERROR_BAD_STATUS_LINE and ERROR_NOT_STATUS_PAGE are remembered.
        if (errorCode == StreamInfoTask.ERROR_BAD_STATUS_LINE || errorCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE)
        {
            enclosingObject.lastBadHtml = audioLoadError;
        }
    }
}
