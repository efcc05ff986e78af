/*
 * Takes the result of a track info lookup for one item and shows it. The waiting dialog is removed
 * and the owner's pending request is dropped. The title and description always come from the item;
 * artist, album and year come from the info, or become empty strings when the info is null so no
 * stale values from an earlier track remain. Shoutcast text is always cleared here.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197100TrackInfoCallback implements TrackInfoCallback {
    final Radio197100 owner;
    final AudioItem item;

    Radio197100TrackInfoCallback(Radio197100 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * The track fields are all set before the track info dialog is shown, so it reads the new values.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(Radio197100.DIALOG_GETTING_TRACK_INFO);
        Radio197100.cancelTrackInfoRequest(owner);

        owner.trackTitle = item.title;

        if (info != null) {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackYear = info.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }

        owner.trackShoutcast = "";
        owner.trackDescription = item.description;

        Radio197100.updateTrackInfo(owner);

        owner.showingTrackInfo = true;
        Radio197100.resetTrackInfoDialog(owner);
        owner.showDialog(Radio197100.DIALOG_TRACK_INFO);
    }
}
