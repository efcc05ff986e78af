package com.seltetra.radios.de.elsalvador;

final class Radio83031AudioLoadListener implements StreamInfoTask.AudioLoadListener
{
    final Radio83031 radio;
    final AudioItem item;

    Radio83031AudioLoadListener(Radio83031 radio, AudioItem audioItem)
    {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo)
    {
        this.radio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String html, int code)
    {
        // For codes ERROR_BAD_STATUS_LINE and ERROR_NOT_STATUS_PAGE, the html is stored in
        // lastBadHtml even when it is null. Every other code is ignored, since the fall-through to
        // default does nothing.
        switch (code) {
            case StreamInfoTask.ERROR_BAD_STATUS_LINE:
            case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
                if ((radio.lastBadHtml = html) == null)
                    return;
            default:
        }
    }
}
