package com.seltetra.radios.de.elsalvador;

final class Radio83051ShowInfoRunnable implements Runnable
{
	Radio83051ShowInfoRunnable(Radio83051 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * Shows the item's title and description with every other field blank, using the same dialog
	 * steps as Radio83051TrackInfoCallback.
	 */
	public final void run()
	{
		this.radio.removeDialog(3);
		
		this.radio.resetTrackInfo();		   

		this.radio.refreshTrackInfoState();
		
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		
		this.radio.refreshTrackInfoText();		

		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
	
	private Radio83051 radio;
	private AudioItem item;
}
