package com.seltetra.radios.de.elsalvador;

/**
 * Gives the same result as a null track info in Radio197024TrackInfoCallback, except that the screen is brought
 * to the foreground before the fields are filled.
 */
final class Radio197024ShowInfoRunnable implements Runnable
{
	final Radio197024 radio;
	final AudioItem item;
	
	Radio197024ShowInfoRunnable(Radio197024 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.refreshTrackInfoState();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
