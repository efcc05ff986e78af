package com.seltetra.radios.de.elsalvador;

final class ShowTrackInfoCallback implements TrackInfoCallback
{
	final Radio197102 r;

	final AudioItem item;

	ShowTrackInfoCallback (final Radio197102 radio, final AudioItem track)
	{
		r = radio;
		item = track;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown. With a null track, artist, album and year are
	 * blanked and the item's own title and description are kept.
	 */
	@Override public final void onTrackInfo (final TrackInfo track)
	{
		r.removeDialog (3);

		r.clearTrackInfo();

		r.trackInfoTitle = item.title;

		if (track != null)
		{
			r.trackInfoArtist = track.artist;
			r.trackInfoAlbum = track.album;
			r.trackInfoYear = track.year;
		}
		else
		{
			r.trackInfoArtist = "";
			r.trackInfoAlbum = "";
			r.trackInfoYear = "";
		}

		r.trackInfoShoutcast = "";
		r.trackInfoDescription = item.description;

		r.updateTrackInfoViews();

		r.showingTrackInfo = true;

		r.hideTrackInfoLoading();

		r.showDialog (2);
	}
}
