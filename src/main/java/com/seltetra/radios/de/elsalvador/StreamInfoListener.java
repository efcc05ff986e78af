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
    public final void onError(String html, int error) {

        switch (error)
        {
            // Only a bad status line and a page that is not a status page keep the HTML, in
            // radio.lastBadHtml. All other errors are ignored.
            case StreamInfoTask.ERROR_BAD_STATUS_LINE:
            case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
                // remember the response that could not be used
                radio.lastBadHtml = html;
                break;
        }
    }
}
