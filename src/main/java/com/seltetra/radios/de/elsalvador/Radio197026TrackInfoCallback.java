package com.seltetra.radios.de.elsalvador;

final class Radio197026TrackInfoCallback implements TrackInfoCallback {

    final Radio197026 owner;

    final AudioItem item;

    Radio197026TrackInfoCallback(Radio197026 radio197026, AudioItem audioitem) {
        owner = radio197026;
        item = audioitem;
    }

    @Override
	public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        // The fields are all set before the flag and showDialog(2), so the dialog is built from
        // these values.
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoState();
        owner.showDialog(2);
    }
}
