package com.seltetra.radios.de.elsalvador;

/**
 * Passes fetched track info for item to radio. A bad status line or a page that is not a status
 * page keeps the page read as lastBadHtml.
 */
final class Radio197098AudioLoadListener implements StreamInfoTask.AudioLoadListener {
    @Override
    public final void onLoaded(TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }
    
   @Override
   public final void onError(String html, int reason) {
        if (reason == StreamInfoTask.ERROR_BAD_STATUS_LINE || reason == StreamInfoTask.ERROR_NOT_STATUS_PAGE)
                radio.lastBadHtml = html;
    }
    
   final Radio197098 radio;
   final AudioItem item;

   Radio197098AudioLoadListener(Radio197098 radio, AudioItem item) {   
   		super();
       this.radio = radio;
       this.item = item;
   }
}
