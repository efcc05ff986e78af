package com.seltetra.radios.de.elsalvador;

/** Handler for displaying track information. */
final class Radio197091StreamInfoListener implements StreamInfoTask.AudioLoadListener {

	private final AudioItem item;
	private final Radio197091 owner;

	Radio197091StreamInfoListener(Radio197091 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int code) {
		// keep the response only for these error codes
		if (code == -3 || code == -1) {
			// Other codes leave the stored lastBadHtml unchanged, so it keeps the response from
			// the most recent -1 or -3 error.
			owner.lastBadHtml = html;
		}
	}

}
