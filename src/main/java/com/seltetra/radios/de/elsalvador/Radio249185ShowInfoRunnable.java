/*
 * Fallback that shows info dialog 2 for one item with only its title and description, after the
 * waiting dialog 3 is removed.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio249185ShowInfoRunnable implements Runnable
{
	final Radio249185 radio;
	final AudioItem item;

	Radio249185ShowInfoRunnable(Radio249185 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		// The pending item is dropped before the fields are filled. The callback path drops it
		// only after showingTrackInfo is set.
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
