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
		// Only a bad status line and a page that is not a status page keep the returned HTML in
		// radio.lastBadHtml. All other codes are ignored.
		if (error == StreamInfoTask.ERROR_BAD_STATUS_LINE ||
				error == StreamInfoTask.ERROR_NOT_STATUS_PAGE)
			radio.lastBadHtml = html;
	}
}
