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
	 * Only codes -3 and -1 keep html in lastBadHtml. Every other code is ignored.
	 */
	@Override public final void onError(final String html, final int reason) {
		switch (reason) {
		default:
			return;

		case -3:
		case -1:
			radio.lastBadHtml = html; break;
		}
	}
}
