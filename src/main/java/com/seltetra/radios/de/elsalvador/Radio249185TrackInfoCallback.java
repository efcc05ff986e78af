/*
 * Receives a lookup result for one item. It copies artist, album and year from the result into the
 * activity's fields, then swaps the waiting dialog 3 for info dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio249185TrackInfoCallback implements TrackInfoCallback
{

	final Radio249185 radio;
	final AudioItem item;

	Radio249185TrackInfoCallback(Radio249185 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 opens.
		radio.removeDialog(3);
		radio.clearTrackInfo();
		// Title and description always come from the song, not from trackInfo.
		radio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else
		{
			// A null result blanks these fields, so values from an earlier item are not shown, and
			// dialog 2 still opens.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The stream field is always cleared on this path, whatever the result holds.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.refreshTrackInfoState();
		radio.showDialog(2);
	}
}
