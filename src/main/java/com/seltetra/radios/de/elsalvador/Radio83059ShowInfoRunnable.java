/*
 * Fallback runnable that closes dialog 3 and calls finishTrackInfoRequest and
 * refreshTrackInfoViews. It then fills the radio's fields from the item's title and description
 * alone, blanks the rest, applies them and opens dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83059ShowInfoRunnable implements Runnable {

	final AudioItem item;

	Radio83059ShowInfoRunnable(final Radio83059 radio, final AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.finishTrackInfoRequest();
		outer.refreshTrackInfoViews();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.applyTrackInfo();

		outer.showingTrackInfo = true;
		outer.showDialog(2);
		return;
	}


	final Radio83059 outer;
}
