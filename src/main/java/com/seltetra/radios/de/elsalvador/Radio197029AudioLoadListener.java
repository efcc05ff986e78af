package com.seltetra.radios.de.elsalvador;

/**
 * Passes the resolved stream info for one item back to the radio.
 */
final class Radio197029AudioLoadListener
    implements StreamInfoTask.AudioLoadListener
{

    final Radio197029 radio;
    final AudioItem item;

    @Override
    public final void onLoaded(TrackInfo2 trackinfo2)
    {
        radio.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 record the text. Other failures are ignored.
        if (i == -3 || i == -1)
            radio.lastBadHtml = s;
    }

    Radio197029AudioLoadListener(Radio197029 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
