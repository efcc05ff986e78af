/*
 * Applies a tag lookup result to Radio197026's track info fields and shows dialog 2, after
 * removing dialog 3. Artist, album and year come from the result, or become empty strings when it
 * is null; title and description come from the stored item, and showingTrackInfo is set before the
 * dialog opens.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197026TrackInfoCallback implements TrackInfoCallback {

    final Radio197026 owner;

    final AudioItem item;

    Radio197026TrackInfoCallback(Radio197026 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoState();
        owner.showDialog(2);
    }
}
