/*
 * Shows dialog 2 for one item with only its title and description, after clearing the radio's info
 * task and pending item.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197027ShowInfoRunnable implements Runnable {

	final Radio197027 radio;
	final AudioItem item;

	Radio197027ShowInfoRunnable(final Radio197027 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.refreshTrackInfoState();
		radio.trackInfoTitle = item.title;
		// Artist, album, year and the server text are blanked, so no earlier track's details
		// remain.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
