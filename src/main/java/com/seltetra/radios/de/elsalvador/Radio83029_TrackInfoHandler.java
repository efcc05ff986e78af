package com.seltetra.radios.de.elsalvador;

/** Callback for handling the result of a track info request */
final class Radio83029_TrackInfoHandler implements TrackInfoCallback {

    final Radio83029 activity;

    private final AudioItem item;

    Radio83029_TrackInfoHandler(Radio83029 radio, AudioItem audioItem) {
        activity = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);

        activity.clearTrackInfo();

        // Create dialog fields
        activity.trackInfoTitle = item.title;

        // If we were able to extract artist, album, year, then display that too!
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            // With no track info these fields are emptied, so values from an earlier track do not
            // show.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";

        activity.trackInfoDescription = item.description;

        // Remember that the track info dialog is showing
        activity.updateTrackInfoViews();
        // The flag is set before showDialog(2) is called.
        activity.showingTrackInfo = true;

        activity.refreshTrackInfoState();
        activity.showDialog(2);
    }

}
