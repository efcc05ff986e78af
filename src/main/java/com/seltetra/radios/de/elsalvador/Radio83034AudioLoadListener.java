package com.seltetra.radios.de.elsalvador;

final class Radio83034AudioLoadListener implements StreamInfoTask.AudioLoadListener {
	final Radio83034 radio;
	final AudioItem item;

	Radio83034AudioLoadListener(final Radio83034 radio_param1, final AudioItem audioitem) {
		radio = radio_param1;
		item = audioitem;
	}

	@Override public final void onLoaded(final TrackInfo2 trackinfo2) {
		radio.showTrackInfo(item, trackinfo2);
	}

	/**
	 * Only codes -3 and -1 keep s in lastBadHtml. Every other code is ignored.
	 */
	@Override public final void onError(final String s, final int i) {
		switch (i) {
		default:
			return;

		case -3:
		case -1:
			radio.lastBadHtml = s; break;
		}
	}
}
