/*
 * Receives looked-up track metadata for an item and shows it in the radio's track info dialog,
 * after removing the progress dialog and cancelling the request. A null TrackInfo blanks artist,
 * album and year, while title and description always come from the item and the Shoutcast field is
 * always cleared.
 */
package com.seltetra.radios.de.elsalvador;

final class TrackInfoCallbackListener implements TrackInfoCallback {

    final Radio197101 radio;
    final AudioItem item;

    TrackInfoCallbackListener(final Radio197101 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(Radio197101.DIALOG_GETTING_TRACK_INFO);
        Radio197101.cancelTrackInfoRequest(this.radio);
        this.radio.trackTitle = this.item.title;
        if (trackInfo == null) {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
        }
        else {
            this.radio.trackArtist = trackInfo.artist;
            this.radio.trackAlbum = trackInfo.album;
            this.radio.trackYear = trackInfo.year;
        }
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        Radio197101.updateTrackInfo(this.radio);
        // The flag is set before the track info dialog is shown.
        this.radio.showingTrackInfo = true;
        // Here the dialog is reset only after the fields are filled and updateTrackInfo has run,
        // just before it is shown.
        Radio197101.resetTrackInfoDialog(this.radio);
        this.radio.showDialog(Radio197101.DIALOG_TRACK_INFO);
    }
}
