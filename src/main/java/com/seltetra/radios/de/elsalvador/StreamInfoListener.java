package com.seltetra.radios.de.elsalvador;

/**
 * Forwards stream info for one item back to the radio activity.
 */
final class StreamInfoListener
        implements StreamInfoTask.AudioLoadListener
{
    final Radio197031 radio;
    final AudioItem item;

    StreamInfoListener(Radio197031 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo2) {

        radio.showTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onError(String html, int step) {

        switch (step)
        {
            // Only steps -3 and -1 keep the HTML, in radio.lastBadHtml. All other steps are
            // ignored.
            case -3:
            case -1:
                // remember the response that could not be used
                radio.lastBadHtml = html;
                break;
        }
    }
}
