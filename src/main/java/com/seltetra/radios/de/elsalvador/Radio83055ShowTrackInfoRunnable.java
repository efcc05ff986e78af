package com.seltetra.radios.de.elsalvador;

/** Callback for when an item's track info has not been, or should not be loaded at all, and should now be shown. */
final class Radio83055ShowTrackInfoRunnable implements Runnable {
	
	final Radio83055 owner;
	final AudioItem item;
	
	/** Construct a new runnable.
	 * @param radioDisplayActivity The ancestor activity to refresh with the bare track details.
	 * @param audioItem The {@link com.seltetra.radios.de.elsalvador.AudioItem} to display.
	 */
	Radio83055ShowTrackInfoRunnable(final Radio83055 radioDisplayActivity, final AudioItem audioItem) {
		owner = radioDisplayActivity;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Same steps as Radio83055TrackInfoCallback with empty details. Here, though, the view is
		// refreshed straight after the reset, before the new fields are filled in.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.refreshTrackInfoView();
		owner.trackInfoTitle = item.title;
		// Show with the bare details only
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.notifyTrackInfoChanged();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
