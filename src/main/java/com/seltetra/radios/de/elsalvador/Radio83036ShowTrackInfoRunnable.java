/*
 * Runnable that swaps dialog 3 for dialog 2 showing only the item's title and description, with
 * artist, album, year and shoutcast blanked.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83036ShowTrackInfoRunnable implements Runnable {

	final Radio83036 activity;

	final AudioItem item;

	Radio83036ShowTrackInfoRunnable(Radio83036 radio, AudioItem audioitem) {

		activity = radio;

		item = audioitem;

	}


	@Override
	public final void run() {

		activity.removeDialog(3);
		activity.clearTrackInfo();
		// Called before the fields are set, whereas the callback path calls it after
		// refreshTrackInfoText.
		activity.refreshTrackInfoView();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoText();
		activity.showingTrackInfo = true;
		activity.showDialog(2);

	}

}
