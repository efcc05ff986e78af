/*
 * Swaps the owner's dialog 3 for dialog 2 showing only the item's own data. The owner's lookup
 * state is reset first, then title and description come from the item while artist, album, year
 * and server text are blanked.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83030ShowInfoRunnable
	implements Runnable
{
	final Radio83030 owner;
	final AudioItem item;
	
	Radio83030ShowInfoRunnable(Radio83030 radio, AudioItem audioitem)
	{
		owner = radio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.refreshTrackInfoState();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
