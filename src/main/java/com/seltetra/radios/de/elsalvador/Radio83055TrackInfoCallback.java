package com.seltetra.radios.de.elsalvador;

/** Callback for when an item's track info has been fully loaded in the foreground and should now be shown. */
final class Radio83055TrackInfoCallback implements TrackInfoCallback {
	
	final Radio83055 owner;
	final AudioItem item;
	
	/** Construct a new callback.
	 * @param radioDisplayActivity The ancestor activity to refresh once track info has been delivered.
	 * @param audioItem The {@link com.seltetra.radios.de.elsalvador.AudioItem} to display.
	 */
	Radio83055TrackInfoCallback(final Radio83055 radioDisplayActivity, final AudioItem audioItem) {
		owner = radioDisplayActivity;
		item = audioItem;
	}

	/* (non-Javadoc)
	 * @see com.seltetra.radios.de.elsalvador.TrackInfoCallback#onTrackInfo(com.seltetra.radios.de.elsalvador.TrackInfo)
	 */
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Dialog 3 is removed before the fields are reset and dialog 2 is shown.
		owner.removeDialog(3);
		// Resetting first means no value from a previously shown item survives.
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			// Valid delivery
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			// Show with the bare details
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Cleared whether or not info was delivered.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Called only after every field is filled, so listeners see a complete set.
		owner.notifyTrackInfoChanged();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoView();
		owner.showDialog(2);
	}

}
