/*
 * Receives the outcome of a StreamInfoTask lookup for one AudioItem: on success it passes the item
 * and its TrackInfo2 to Radio83035.showTrackInfo, and on error it may keep the returned HTML.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83035TrackInfoLoadListener implements StreamInfoTask.AudioLoadListener
{
    final Radio83035 outer;

    final AudioItem item;

    Radio83035TrackInfoLoadListener(Radio83035 radio, AudioItem item)
    {
        outer = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 info)
    {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int state)
    {
        // only the states ERROR_BAD_STATUS_LINE and ERROR_NOT_STATUS_PAGE keep the returned html
        switch (state)
        {
            case StreamInfoTask.ERROR_BAD_STATUS_LINE:
            case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
                // Overwrites any earlier value, so only the most recent kept page remains.
                outer.lastBadHtml = html;
                break;
        }
    }
}
