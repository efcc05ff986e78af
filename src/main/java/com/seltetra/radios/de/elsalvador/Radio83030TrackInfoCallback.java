/*
 * Handles a TrackInfo result for one item by closing the owner's dialog 3, filling the info fields
 * and opening dialog 2. Title and description always come from the item. Artist, album and year
 * come from the result, or are blanked when it is null, so nothing from an earlier lookup remains.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83030TrackInfoCallback
	implements TrackInfoCallback
{
	final Radio83030 owner;
	final AudioItem item;
	
	Radio83030TrackInfoCallback(Radio83030 radio, AudioItem audioitem)
	{
		owner = radio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoState();
		owner.showDialog(2);
	}
}
