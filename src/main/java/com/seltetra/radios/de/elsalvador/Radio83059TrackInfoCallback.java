package com.seltetra.radios.de.elsalvador;

final class Radio83059TrackInfoCallback implements TrackInfoCallback {

	final AudioItem item;

	Radio83059TrackInfoCallback(final Radio83059 radio, final AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}

	/**
	 * Title and description always come from the item. Artist, album and year come from info, or are
	 * blanked when info is null.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		outer.removeDialog(3);
		outer.finishTrackInfoRequest();
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.applyTrackInfo();
		outer.showingTrackInfo = true;
		outer.refreshTrackInfoViews();
		outer.showDialog(2);
	}


	final Radio83059 outer;
}
