/*
 * Passes a stream info lookup's result for one audio item to Radio83048: a loaded result goes to
 * showTrackInfo, and an error only stores its HTML in lastBadHtml for two status-page codes.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83048AudioLoadListener
        implements StreamInfoTask.AudioLoadListener
 {

    private final AudioItem item;

    Radio83048AudioLoadListener(Radio83048 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackinfo2)
    {
        radio.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String html, int reason)
    {
        switch (reason)
        {
        // Although listed first, default runs only when neither case below matches, and it returns
        // without touching lastBadHtml.
        default:
            return;

        // Only codes -3 and -1 keep the text in lastBadHtml. Every other code is ignored.
        case StreamInfoTask.ERROR_BAD_STATUS_LINE:
        case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
            radio.lastBadHtml = html;
            break;
        }
    }

    final Radio83048 radio;
}
