package com.seltetra.radios.de.elsalvador;

final class Radio83068StreamInfoListener implements StreamInfoTask.AudioLoadListener {
	final Radio83068 radio83068;
	final AudioItem item;
	Radio83068StreamInfoListener(Radio83068 radio, AudioItem audioItem) {
		this.radio83068 = radio;
		this.item = audioItem;
	}
	@Override
	public final void onLoaded(TrackInfo2 info) {
		radio83068.showTrackInfo(item, info);
	}
	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 store the message. Any other code is dropped.
		if ((code == -3) || (code == -1))
			this.radio83068.lastBadHtml = message;

	}
}
