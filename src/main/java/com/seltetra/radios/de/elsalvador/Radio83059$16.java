package com.seltetra.radios.de.elsalvador;

final class Radio83059$16 implements TrackInfoCallback {

	final AudioItem item;

	Radio83059$16(final Radio83059 radio, final AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}

	/**
	 * Title and image always come from the item. Artist, album and genre come from info, or are
	 * blanked when info is null.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		outer.removeDialog(3);
		outer.finishTrackInfoRequest();
		outer.trackTitle = item.title;
		if (info != null) {
			outer.trackArtist = info.artist;
			outer.trackAlbum = info.album;
			outer.trackGenre = info.genre;
		}
		else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackLink = "";
		outer.trackImage = item.image;
		outer.applyTrackInfo();
		outer.trackInfoShown = true;
		outer.refreshTrackInfoViews();
		outer.showDialog(2);
	}


	final Radio83059 outer;
}
