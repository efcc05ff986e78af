/*
 * Runnable that opens the radio's dialog 2 for one AudioItem with only the item's title and
 * description filled in; artist, album, year and shoutcast are set to empty strings.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio249192ShowInfoRunnable implements Runnable {

        private final AudioItem item;
        private final Radio249192 radio;

        Radio249192ShowInfoRunnable(
                        Radio249192 radio,
                        AudioItem item) 
        {
                super();
                this.radio = radio;
                this.item = item;
        }

        @Override
        public final void run()
        {
                // Dialog 3 is removed and the radio's track info state is reset before any field
                // is overwritten. showingTrackInfo is set just before showDialog(2), so it is
                // already true when dialog 2 opens.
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

}
