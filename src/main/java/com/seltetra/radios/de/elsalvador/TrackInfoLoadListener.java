package com.seltetra.radios.de.elsalvador;

/** Hands loaded track info to the activity and keeps the text
 *  reported with certain load errors. */
final class TrackInfoLoadListener implements StreamInfoTask.AudioLoadListener {
	final Radio197023 radio;
	final AudioItem item;

	TrackInfoLoadListener(final Radio197023 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int error) {
		// Only errors -3 and -1 keep the returned HTML in radio.lastBadHtml. All other codes are
		// ignored.
		if (error == -3 ||
				error == -1)
			radio.lastBadHtml = html;
	}
}
