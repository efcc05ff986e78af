/*
 * Relays the outcome of a stream info lookup to Radio197025, pairing it with the item fixed at
 * construction: loaded info is passed to showTrackInfo, while an error may leave the response HTML
 * in lastBadHtml.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197025AudioLoadListener implements StreamInfoTask.AudioLoadListener {
    final Radio197025 radio;
    final AudioItem item;

    Radio197025AudioLoadListener(Radio197025 radio, AudioItem item)
    {
    	this.radio = radio;    	
    	this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo)
    {
    	radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // keep the response only for the error codes -3 and -1
        if(errorCode == -3 || errorCode == -1)
    	    radio.lastBadHtml = html;
    }
}
