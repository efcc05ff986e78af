/*
 * Turns a tag lookup result into the fields of Radio197024's track info and then shows dialog 2
 * after removing dialog 3. Title and description always come from the stored item; artist, album
 * and year come from the result, or are set to empty strings when it is null.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197024TrackInfoCallback implements TrackInfoCallback
{
	final Radio197024 radio;
	final AudioItem item;
	
	Radio197024TrackInfoCallback(Radio197024 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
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
		radio.refreshTrackInfoState();
		radio.showDialog(2);
	}
}
