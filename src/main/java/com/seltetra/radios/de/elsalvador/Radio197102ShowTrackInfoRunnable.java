/*
 * Runnable that fills the track info fields from one captured item and opens dialog 2 with them.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197102ShowTrackInfoRunnable implements Runnable
{
	final Radio197102 radio;

	final AudioItem item;

	Radio197102ShowTrackInfoRunnable (final Radio197102 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Shows dialog 2 with only the item's title and description; the other fields are cleared.
	 */
	@Override public final void run()
	{
		// Dialog 3 is closed first so it does not stay open alongside dialog 2.
		radio.removeDialog (3);

		radio.clearTrackInfo();

		radio.hideTrackInfoLoading();

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		// Called only after all six fields are set, so the views show the new values.
		radio.updateTrackInfoViews();

		radio.showingTrackInfo = true;

		radio.showDialog (2);
	}
}
