/*
 * Callback for a finished TrackInfo lookup. It removes dialog 3, calls dismissLoading, and copies
 * title and description from the item and artist, album and year from the result into the radio's
 * mTrackInfo fields, then shows dialog 2. A null result empties the tag fields, and
 * prepareTrackInfoDialog runs only after the views are updated.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83043TrackInfoCallback implements TrackInfoCallback {


    final Radio83043 radio;

    final AudioItem item;

    Radio83043TrackInfoCallback(Radio83043 radio, AudioItem itemParam) {
        this.radio = radio;
        item = itemParam;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.dismissLoading();

        radio.mTrackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.mTrackInfoArtist = trackInfo.artist;
            radio.mTrackInfoAlbum = trackInfo.album;
            radio.mTrackInfoYear = trackInfo.year;
        } else {
            radio.mTrackInfoArtist = "";
            radio.mTrackInfoAlbum = "";
            radio.mTrackInfoYear = "";
        }
        radio.mTrackInfoShoutcast = "";
        radio.mTrackInfoDescription = item.description;

        radio.updateTrackInfoViews();
        radio.mShowingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
