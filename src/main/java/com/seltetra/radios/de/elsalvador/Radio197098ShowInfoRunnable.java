package com.seltetra.radios.de.elsalvador;

/**
 * Opens dialog 2 using only the item's title and description, with every other field cleared.
 * refreshTrackInfoState runs here before the fields are set.
 */
final class Radio197098ShowInfoRunnable implements Runnable {
    @Override
    public final void run() {               
                radio.removeDialog(3); 
                radio.clearTrackInfo();
                radio.refreshTrackInfoState();
                radio.trackInfoTitle = item.title;
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
                radio.trackInfoShoutcast = "";
                radio.trackInfoDescription = item.description;
                radio.updateTrackInfoViews();             
                radio.showingTrackInfo = true;
                radio.showDialog(2);
    }

   final Radio197098 radio;
   final AudioItem item;

    Radio197098ShowInfoRunnable(Radio197098 radio, AudioItem item) {
		super();
        this.radio = radio;
        this.item = item;
    }
}
