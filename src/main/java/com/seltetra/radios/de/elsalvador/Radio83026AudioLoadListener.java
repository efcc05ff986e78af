/*
 * Connects a stream-info lookup back to the outer object. A successful load passes the item and
 * its result to showTrackInfo. An error of the two status-page kinds stores its text in
 * outer.lastBadHtml, and other errors are dropped.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83026AudioLoadListener implements StreamInfoTask.AudioLoadListener {

	final Radio83026 outer;
	final AudioItem item;
	
	Radio83026AudioLoadListener(Radio83026 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}
	
	@Override
	public final void onLoaded(TrackInfo2 trackInfo2) {
		outer.showTrackInfo(item, trackInfo2);
	}

	@Override
	public final void onError(String error, int errorCode) {
		// Only error codes ERROR_BAD_STATUS_LINE and ERROR_NOT_STATUS_PAGE are kept
		if (errorCode != StreamInfoTask.ERROR_BAD_STATUS_LINE && errorCode != StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
			return;
		}
		outer.lastBadHtml = error;
	}
}
