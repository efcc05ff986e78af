package com.seltetra.radios.de.elsalvador;

/**
 * Passes load results to the owner together with the item this listener was created for.
 */
final class Radio83050AudioLoadListener implements StreamInfoTask.AudioLoadListener {

    private final Radio83050 owner;
    private final AudioItem item;

    Radio83050AudioLoadListener (Radio83050 owner, AudioItem ai) {
    	this.owner = owner;
    	this.item = ai;
    }
    
	@Override
	public final void onLoaded (TrackInfo2 ti) {
		owner.showTrackInfo(item, ti);
	}

	/**
	 * The owner is not told about other error codes, and lastBadHtml stays unchanged for them.
	 */
	@Override
	public final void onError (String html, int errorCode) {
		// only these two error codes keep the returned html
		if (errorCode == StreamInfoTask.ERROR_BAD_STATUS_LINE || errorCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
			owner.lastBadHtml = html;
		}
	}

}
