package com.seltetra.radios.de.elsalvador;

/**
 * Shows dialog 2 with only the item's title and description; every other track field is blanked.
 */
final class Radio83030$17
	implements Runnable
{
	final Radio83030 owner;
	final AudioItem item;
	
	Radio83030$17(Radio83030 radio, AudioItem audioitem)
	{
		owner = radio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Radio83030.access$5200(owner);
		Radio83030.access$5400(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Radio83030.access$5000(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
