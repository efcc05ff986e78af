package com.seltetra.radios.de.elsalvador;

/**
 * Fills the owner's track fields from the item and the lookup result, then shows dialog 2 in place
 * of dialog 3.
 */
final class Radio83030$16
	implements TrackInfoCallback
{
	final Radio83030 owner;
	final AudioItem item;
	
	Radio83030$16(Radio83030 radio, AudioItem audioitem)
	{
		owner = radio;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		Radio83030.access$5200(owner);
		owner.trackTitle = item.title;
		// Without a result, artist, album and year are blanked.
		if(trackinfo != null)
		{
			owner.trackArtist = trackinfo.artist;
			owner.trackAlbum = trackinfo.album;
			owner.trackYear = trackinfo.year;
		} else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Radio83030.access$5000(owner);
		owner.showingTrackInfo = true;
		Radio83030.access$5400(owner);
		owner.showDialog(2);
	}
}
