package com.seltetra.radios.de.elsalvador;

final class ShowTrackInfoCallback implements TrackInfoCallback
{
	final Radio197102 radio;

	final AudioItem item;

	ShowTrackInfoCallback (final Radio197102 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown. With a null info, artist, album and year are
	 * blanked and the item's own title and description are kept.
	 */
	@Override public final void onTrackInfo (final TrackInfo info)
	{
		radio.removeDialog (3);

		radio.clearTrackInfo();

		radio.trackInfoTitle = item.title;

		if (info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.updateTrackInfoViews();

		radio.showingTrackInfo = true;

		radio.hideTrackInfoLoading();

		radio.showDialog (2);
	}
}
