package com.seltetra.radios.de.elsalvador;

final class Radio249189AudioLoadListener
	implements StreamInfoTask.AudioLoadListener
{
	final Radio249189 radio;
	final AudioItem item;

	Radio249189AudioLoadListener(Radio249189 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 info) {
		radio.handleTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int reason) {

		// Only a bad status line or a page that is not a status page falls through and records the
		// page. All other reasons are ignored.
		switch (reason) {
		default:
			return;
		case StreamInfoTask.ERROR_BAD_STATUS_LINE:
		case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
		}
		radio.lastBadHtml = html;
	}
}
