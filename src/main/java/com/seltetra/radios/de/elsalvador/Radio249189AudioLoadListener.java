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
	public final void onLoaded(TrackInfo2 trackInfo2) {
		radio.handleTrackInfo(item, trackInfo2);
	}

	@Override
	public final void onError(String message, int code) {

		// Only codes -3 and -1 fall through and record the message. All other codes are ignored.
		switch (code) {
		default:
			return;
		case -3:
		case -1:
		}
		radio.lastBadHtml = message;
	}
}
