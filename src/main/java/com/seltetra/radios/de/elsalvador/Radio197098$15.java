package com.seltetra.radios.de.elsalvador;

/**
 * Passes fetched track info for item to radio. Load statuses -3 and -1 keep htmlFile as
 * lastBadHtml.
 */
final class Radio197098$15 implements TrackInfoFetcher.AudioLoadListener {
    @Override
    public final void onTrackInfoLoaded(TrackInfo2 input) {
        Radio197098.access$3100(radio, item, input);
    }
    
   @Override
   public final void onLoadStatus(String htmlFile, int httpStatus) {
        if (httpStatus == -3 || httpStatus == -1)
                radio.lastBadHtml = htmlFile;
    }
    
   final Radio197098 radio;
   final AudioItem item;

   Radio197098$15(Radio197098 radio, AudioItem item) {   
   		super();
       this.radio = radio;
       this.item = item;
   }
}
