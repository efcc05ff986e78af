/*
 * Forwards the stream info for one audio item to the Radio83068 object, and on error keeps the
 * message only for status-page failures.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83068StreamInfoListener implements StreamInfoTask.AudioLoadListener {
	final Radio83068 radio;
	final AudioItem item;
	Radio83068StreamInfoListener(Radio83068 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}
	@Override
	public final void onLoaded(TrackInfo2 info) {
		// The item captured at construction is passed along with the result.
		radio.showTrackInfo(item, info);
	}
	@Override
	public final void onError(String message, int code) {
		// Only codes ERROR_BAD_STATUS_LINE and ERROR_NOT_STATUS_PAGE store the message. Any other
		// code is dropped.
		if ((code == StreamInfoTask.ERROR_BAD_STATUS_LINE) || (code == StreamInfoTask.ERROR_NOT_STATUS_PAGE))
			this.radio.lastBadHtml = message;

	}
}
