/*
 * Listener for one AudioItem: a loaded result goes with that item to showTrackInfo, and an error
 * only records html on the activity.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83034AudioLoadListener implements StreamInfoTask.AudioLoadListener {
	final Radio83034 radio;
	final AudioItem item;

	Radio83034AudioLoadListener(final Radio83034 radio, final AudioItem audioitem) {
		this.radio = radio;
		item = audioitem;
	}

	@Override public final void onLoaded(final TrackInfo2 trackinfo2) {
		radio.showTrackInfo(item, trackinfo2);
	}

	/**
	 * Only codes ERROR_BAD_STATUS_LINE and ERROR_NOT_STATUS_PAGE keep html in lastBadHtml. Every
	 * other code is ignored.
	 */
	@Override public final void onError(final String html, final int reason) {
		switch (reason) {
		// Label order does not matter: the two error codes below still match their own case even
		// though default comes first.
		default:
			return;

		case StreamInfoTask.ERROR_BAD_STATUS_LINE:
		case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
			radio.lastBadHtml = html; break;
		}
	}
}
