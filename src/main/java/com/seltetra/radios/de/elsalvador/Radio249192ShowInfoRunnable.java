package com.seltetra.radios.de.elsalvador;

final class Radio249192ShowInfoRunnable implements Runnable {

        private final AudioItem item;
        private final Radio249192 radio;

        Radio249192ShowInfoRunnable(
                        Radio249192 radio,
                        AudioItem audioitem) 
        {
                super();
                this.radio = radio;
                item = audioitem;
        }

        /**
         * This does the same as the track-info callback with no track info: only the item's title
         * and description are filled, and the rest are blanked.
         */
        @Override
        public final void run()
        {
                radio.removeDialog(3);
                radio.clearTrackInfo();
                radio.refreshTrackInfoState();
                radio.trackInfoTitle = item.title;
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
                radio.trackInfoShoutcast = "";
                radio.trackInfoDescription = item.description;
                radio.refreshTrackInfoViews();
                radio.showingTrackInfo = true;
                radio.showDialog(2);
        }

}
