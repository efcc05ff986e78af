package com.seltetra.radios.de.elsalvador;

/**
 * Passes fetched track info for item to radio. Load statuses -3 and -1 keep htmlFile as
 * lastBadHtml.
 */
final class Radio197098AudioLoadListener implements StreamInfoTask.AudioLoadListener {
    @Override
    public final void onLoaded(TrackInfo2 input) {
        radio.showTrackInfo(item, input);
    }
    
   @Override
   public final void onError(String htmlFile, int httpStatus) {
        if (httpStatus == -3 || httpStatus == -1)
                radio.lastBadHtml = htmlFile;
    }
    
   final Radio197098 radio;
   final AudioItem item;

   Radio197098AudioLoadListener(Radio197098 radio, AudioItem item) {   
   		super();
       this.radio = radio;
       this.item = item;
   }
}
