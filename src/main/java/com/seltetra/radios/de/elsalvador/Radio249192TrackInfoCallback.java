/*
 * Receives the result of a track info lookup for one AudioItem and copies it into the Radio249192
 * activity's track info fields, then opens dialog 2. The item is fixed at construction, so each
 * lookup needs its own callback.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio249192TrackInfoCallback implements TrackInfoCallback {

        private final Radio249192 radio;
        private final AudioItem item;

        Radio249192TrackInfoCallback(
                        Radio249192 radio, 
                        AudioItem item)
        {
                super();
                this.radio = radio;
                this.item = item;
        }

        /**
         * A null trackInfo still opens the dialog. Artist, album and year are blanked, and the
         * title and description come from the item.
         */
        @Override
        final public void onTrackInfo(TrackInfo trackInfo)
        {
                radio.removeDialog(3);
                radio.clearTrackInfo();
                radio.trackInfoTitle = item.title;
                // Only artist, album and year come from the lookup result. The shoutcast field
                // stays blank whatever the result holds.
                if (trackInfo != null) {
                        radio.trackInfoArtist = trackInfo.artist;
                        radio.trackInfoAlbum = trackInfo.album;
                        radio.trackInfoYear = trackInfo.year;
                } else {
                        radio.trackInfoArtist = "";
                        radio.trackInfoAlbum = "";
                        radio.trackInfoYear = "";
                }
                radio.trackInfoShoutcast = "";
                radio.trackInfoDescription = item.description;
                radio.updateTrackInfoViews();
                radio.showingTrackInfo = true;
                // refreshTrackInfoState runs after the fields are filled and just before
                // showDialog(2). The show-info runnable calls it before assigning the fields.
                radio.refreshTrackInfoState();
                radio.showDialog(2);
        }


}
