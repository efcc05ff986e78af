/*
 * Passes the outcome of a stream info lookup for one audio item to its Radio197029 instance. A
 * result goes to showTrackInfo, and error codes -3 or -1 store the html argument in lastBadHtml.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197029AudioLoadListener
    implements StreamInfoTask.AudioLoadListener
{

    final Radio197029 radio;
    final AudioItem item;

    @Override
    public final void onLoaded(TrackInfo2 trackInfo)
    {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        if (errorCode == -3 || errorCode == -1)
            radio.lastBadHtml = html;
    }

    Radio197029AudioLoadListener(Radio197029 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
