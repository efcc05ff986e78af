package com.seltetra.radios.de.elsalvador;

/** Callback for when an item's track info has been loaded in the background and should now be shown. */
final class Radio83055AudioLoadListener implements StreamInfoTask.AudioLoadListener {
	
	/**
	 * Keeps a direct reference to the activity so results can be written into its fields.
	 */
	final Radio83055 owner;
	final AudioItem item;
	
	/** Construct a new listener.
	 * @param radioDisplayActivity The activity to show the loaded track info in.
	 * @param audioItem The {@link com.seltetra.radios.de.elsalvador.AudioItem} to display.
	 */
	Radio83055AudioLoadListener(final Radio83055 radioDisplayActivity, final AudioItem audioItem) {
		owner = radioDisplayActivity;
		item = audioItem;
	}

	/* (non-Javadoc)
	 * @see com.seltetra.radios.de.elsalvador.StreamInfoTask.AudioLoadListener#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(final String html, final int reason) {
		// Keep the returned text only for the reasons -3 and -1
		if (reason == StreamInfoTask.ERROR_BAD_STATUS_LINE || reason == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
			// Any other reason leaves the previously kept text unchanged.
			owner.lastBadHtml = html;
		}
	}

	/* (non-Javadoc)
	 * @see com.seltetra.radios.de.elsalvador.StreamInfoTask.AudioLoadListener#onLoaded(com.seltetra.radios.de.elsalvador.TrackInfo2)
	 */
	@Override
	public final void onLoaded(final TrackInfo2 trackInfo) {
		// Passes along the item fixed at construction, so the result is shown against the item
		// that asked for it.
		owner.showTrackInfo(item, trackInfo);
	}
}
