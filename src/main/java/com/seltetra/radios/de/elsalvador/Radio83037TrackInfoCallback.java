/*
 * Callback for a finished tag lookup. It removes dialog 3 and cancels the request, then fills the
 * info fields from the item and the TrackInfo before showing dialog 2. With a null result, year,
 * artist and album become empty strings, so values from an earlier item are not shown.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83037TrackInfoCallback implements TrackInfoCallback {
	final Radio83037 outer;
	final AudioItem item;

	Radio83037TrackInfoCallback(Radio83037 that, AudioItem audioitem) {
		super();
		outer = that;
		item = audioitem;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.cancelTrackInfoRequest();
        outer.trackInfoTitle = item.title;

        if (trackInfo != null) {
            outer.trackInfoYear = trackInfo.year;
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
        } else {
            outer.trackInfoYear = "";
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateNowPlayingViews();
        outer.showingTrackInfo = true;
        outer.prepareNowPlayingDialog();

        outer.showDialog(2);
	}
}
