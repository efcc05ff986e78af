/*
 * Fills the owner's track-info fields from a lookup for one item and opens dialog 2. Title and
 * description always come from the item, and the other fields come from the lookup.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197093_TrackInfoCallback implements TrackInfoCallback
{
	private final Radio197093 owner;
	private final AudioItem item;

	Radio197093_TrackInfoCallback(final Radio197093 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		owner.removeDialog(3);
		owner.releaseDimLock();
		owner.trackInfoTitle = item.title;

		// A null lookup result still opens the dialog, with artist, album and year left blank.
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfo();
		owner.trackInfoShowing = true;
		owner.releaseAfterDialogLock();
		owner.showDialog(2);
	}
}
