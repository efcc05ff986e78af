/*
 * Closes dialog 3 and clears the lookup state through the outer object. It then fills the info
 * fields from the item alone: title and description, with the rest emptied. Finally it marks the
 * info as showing and opens dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83026ShowInfoRunnable implements Runnable {
	
	final Radio83026 outer;
	final AudioItem item;

	Radio83026ShowInfoRunnable(Radio83026 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.refreshTrackInfoState();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
