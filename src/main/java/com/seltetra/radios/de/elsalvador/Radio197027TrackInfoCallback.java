/*
 * Fills Radio197027's track info fields from a tag lookup, after removing dialog 3, and then shows
 * dialog 2. The title and description come from the item; artist, album and year come from the
 * result, or are empty when it is null.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197027TrackInfoCallback implements TrackInfoCallback {
	
	final Radio197027 radio;
	final AudioItem item;
	
	Radio197027TrackInfoCallback(final Radio197027 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		if(info != null)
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
		// No lookup is pending once showingTrackInfo is set.
		radio.refreshTrackInfoState();
		radio.showDialog(2);
	}
	
}
