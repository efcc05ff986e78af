package com.seltetra.radios.de.elsalvador;

final class Radio197102ShowTrackInfoRunnable implements Runnable
{
	final Radio197102 r;

	final AudioItem item;

	Radio197102ShowTrackInfoRunnable (final Radio197102 radio, final AudioItem track)
	{
		r = radio;
		item = track;
	}

	/**
	 * Shows dialog 2 with only the item's title and description; the other fields are cleared.
	 */
	@Override public final void run()
	{
		r.removeDialog (3);

		r.clearTrackInfo();

		r.hideTrackInfoLoading();

		r.trackInfoTitle = item.title;
		r.trackInfoArtist = "";
		r.trackInfoAlbum = "";
		r.trackInfoYear = "";

		r.trackInfoShoutcast = "";
		r.trackInfoDescription = item.description;

		r.updateTrackInfoViews();

		r.showingTrackInfo = true;

		r.showDialog (2);
	}
}
