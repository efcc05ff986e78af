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

    /**
     * Other error states leave outer.lastBadHtml as it was, so it may still hold html from an
     * earlier failure.
     */
    @Override
    public final void onError(String html, int state)
    {
        // only the states -3 and -1 keep the returned html
        switch (state)
        {
            case -3:
            case -1:
                outer.lastBadHtml = html;
                break;
        }
    }
}
