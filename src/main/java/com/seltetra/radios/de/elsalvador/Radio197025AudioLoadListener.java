package com.seltetra.radios.de.elsalvador;

/**
 * This listener is bound to one audio item; fetched track info is passed to showTrackInfo together
 * with that item.
 */
final class Radio197025AudioLoadListener implements StreamInfoTask.AudioLoadListener {
    final Radio197025 radio;
    final AudioItem item;

    Radio197025AudioLoadListener(Radio197025 radio, AudioItem audioitem)
    {
    	this.radio = radio;    	
    	item = audioitem;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackinfo2)
    {
    	radio.showTrackInfo(item, trackinfo2);
    }

    /**
     * Any other error code leaves lastBadHtml unchanged.
     */
    @Override
    public final void onError(String s, int i)
    {
        // keep the response only for the error codes -3 and -1
        if(i == -3 || i == -1)
    	    radio.lastBadHtml = s;
    }
}
