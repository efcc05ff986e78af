package com.seltetra.radios.de.elsalvador;

/**
 * Opens dialog 2 using only the item's title and description, with every other field cleared.
 * access$5400 runs here before the fields are set.
 */
final class Radio197098$17 implements Runnable {
    @Override
    public final void run() {               
                radio.removeDialog(3); 
                Radio197098.access$5200(radio);
                Radio197098.access$5400(radio);
                radio.trackInfoTitle = item.title;
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
                radio.trackInfoShoutcast = "";
                radio.trackInfoDescription = item.description;
                Radio197098.access$5000(radio);             
                radio.showingTrackInfo = true;
                radio.showDialog(2);
    }

   final Radio197098 radio;
   final AudioItem item;

    Radio197098$17(Radio197098 radio, AudioItem item) {
		super();
        this.radio = radio;
        this.item = item;
    }
}
