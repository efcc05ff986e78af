package com.seltetra.radios.de.elsalvador;

final class Radio89267AudioLoadListener implements StreamInfoTask.AudioLoadListener {

	final Radio89267 radio;
	final AudioItem item;

	Radio89267AudioLoadListener(Radio89267 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 track) {
		radio.showTrackInfo(this.item, track);
	}

	/**
	 * Only error codes -3 and -1 keep the html; other errors are dropped.
	 */
	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == -3 || errorCode == -1)
		{
			this.radio.lastBadHtml = html;
		}
	}
}
