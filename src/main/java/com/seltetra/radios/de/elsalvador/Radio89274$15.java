package com.seltetra.radios.de.elsalvador;

final class Radio89274$15 implements TrackInfoRequest.AudioLoadListener {

	/**
	 * This listener is bound to one radio and one audio item.
	 */
	Radio89274$15(Radio89274 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDataReady(TrackInfo2 trackInfo2)
	{
		Radio89274.access$3100(radio, item, trackInfo2);
	}

	@Override
	public final void onStatusChanged(String message, int code)
	{
		switch (code)
		{
			// Only codes -3 and -1 store the message in trackInfoError. All other codes are
			// ignored.
			case -3:
			case -1:
			radio.trackInfoError = message;
			break;

			default:
			return;
		}
	}

	final Radio89274 radio;
	final AudioItem item;
}
