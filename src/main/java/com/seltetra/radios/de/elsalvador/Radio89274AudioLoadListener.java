package com.seltetra.radios.de.elsalvador;

final class Radio89274AudioLoadListener implements StreamInfoTask.AudioLoadListener {

	/**
	 * This listener is bound to one radio and one audio item.
	 */
	Radio89274AudioLoadListener(Radio89274 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackInfo2)
	{
		radio.showTrackInfo(item, trackInfo2);
	}

	@Override
	public final void onError(String message, int code)
	{
		switch (code)
		{
			// Only codes -3 and -1 store the message in trackInfoError. All other codes are
			// ignored.
			case -3:
			case -1:
			radio.lastBadHtml = message;
			break;

			default:
			return;
		}
	}

	final Radio89274 radio;
	final AudioItem item;
}
