/*
 * Copies a finished tag lookup into the radio's track-info fields and opens dialog 2. It removes
 * dialog 3 and resets earlier info. The title and description come from the item, and artist,
 * album and year from the lookup, or empty strings when the result is null. Server info is
 * cleared.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83053TrackInfoCallback implements TrackInfoCallback
{
	final Radio83053 radio;
	final AudioItem item;

	Radio83053TrackInfoCallback( final Radio83053 radio, final AudioItem item )
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( final TrackInfo trackInfo )
	{
		this.radio.removeDialog( 3 );
		this.radio.resetTrackInfo();
		this.radio.trackInfoTitle = this.item.title;
		if (null != trackInfo)
		{
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.updateTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.prepareTrackInfoDialog ();
		this.radio.showDialog( 2 );
	}
}
