/*
 * Works on the radio's shared track info state in a fixed order: dialog 3 is removed, the fields
 * are filled, the showing flag is raised, and only then is dialog 2 shown.
 */
package com.seltetra.radios.de.elsalvador;

/**
 * Shows dialog 2 with only the item's title and description, clearing every other track info
 * field.
 */
final class Radio83053ShowInfoRunnable implements Runnable
{
	final Radio83053 radio;
	final AudioItem item;

	Radio83053ShowInfoRunnable( final Radio83053 radio, final AudioItem item )
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog( 3 );
		this.radio.resetTrackInfo();
		this.radio.prepareTrackInfoDialog ();
		this.radio.trackInfoTitle = this.item.title;
		// Empty strings overwrite any value left from an earlier track.
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.updateTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog( 2 );
	}
}
