/*
 * Shows one item's track-info result in the Radio83051 activity. After closing dialog 3 and
 * resetting, it takes the title and description from the item and the artist, album and year from
 * the result. Those three are blank on a null result, and Shoutcast is always blank. It then
 * refreshes, marks the info as showing and opens dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83051TrackInfoCallback implements TrackInfoCallback
{
	Radio83051TrackInfoCallback(Radio83051 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.radio.removeDialog(3);
	    
		this.radio.resetTrackInfo();		   
	    
		this.radio.trackInfoTitle = this.item.title;
	    if (info != null)
	    {
	    	this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
	    }
	    else
	    {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
	    }
	    
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
	    this.radio.refreshTrackInfoText();
		this.radio.showingTrackInfo = true;

		this.radio.refreshTrackInfoState();
			
		this.radio.showDialog(2);
	}
	
	private Radio83051 radio;
	private AudioItem item;
}
