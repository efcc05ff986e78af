/*
 * Runnable that shows track info built from the item alone. It closes dialog 3, releases both of
 * the owner's locks, blanks the artist, album, year and Shoutcast fields, refreshes the view and
 * opens dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197093_TrackInfoReadyTask implements Runnable
{
	private final Radio197093 owner;
	private final AudioItem item;

	Radio197093_TrackInfoReadyTask(final Radio197093 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.releaseDimLock();
		owner.releaseAfterDialogLock();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfo();
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
