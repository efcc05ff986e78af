/*
 * Passes a stream info lookup result for one item to the Radio83045 activity's showTrackInfo.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83045AudioLoadListener implements StreamInfoTask.AudioLoadListener {
	final Radio83045 radio;
	final AudioItem item;

	Radio83045AudioLoadListener(Radio83045 radioParam, AudioItem itemParam) {
		radio = radioParam;
		item = itemParam;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackInfo2) {
		radio.showTrackInfo(item, trackInfo2);
	}

	@Override
	public final void onError(String html, int statusCode) {
		// Only these two codes store the returned page in lastBadHtml; any other error code
		// changes nothing on the activity.
		if (statusCode == StreamInfoTask.ERROR_BAD_STATUS_LINE || statusCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
			radio.lastBadHtml = html;
		}
	}
}
