package com.seltetra.radios.de.elsalvador;

/** A runnable task for displaying the track info dialog */
final class Radio83029_ShowTrackInfoTask implements Runnable {

    final Radio83029 activity;

    private final AudioItem item;

    Radio83029_ShowTrackInfoTask(Radio83029 radio, AudioItem audioItem) {
        activity = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        // The order matches Radio83029_TrackInfoHandler, except that refreshTrackInfoState runs before the
        // fields are filled.
        activity.clearTrackInfo();

        activity.refreshTrackInfoState();

        // Create dialog fields
        activity.trackInfoTitle = item.title;
        // Only the item's title and description are shown here; the other fields are emptied.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        // Remember that the track info dialog is showing
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;

        activity.showDialog(2);
    }

}
