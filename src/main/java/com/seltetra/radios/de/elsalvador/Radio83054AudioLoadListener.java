package com.seltetra.radios.de.elsalvador;

final class Radio83054AudioLoadListener
implements StreamInfoTask.AudioLoadListener
{

    Radio83054AudioLoadListener(Radio83054 radio, AudioItem audioItem)
    {
        super();
        outer = radio;
        item = audioItem;
    }

final Radio83054 outer;
final AudioItem item;

    @Override
    public final void onLoaded(TrackInfo2 streamInfo)
    {
        outer.showTrackInfo(item, streamInfo);
    }

    /**
     * Only codes -3 and -1 store their message in lastBadHtml. Other codes are dropped and
     * leave any earlier message in place.
     */
    @Override
    public final void onError(String message, int code)
    {
        // only the messages of error codes -3 and -1 are kept
        switch(code)
        {
        case StreamInfoTask.ERROR_BAD_STATUS_LINE: 
        case StreamInfoTask.ERROR_NOT_STATUS_PAGE: 
            outer.lastBadHtml = message;
            break;
        }
    }
}
