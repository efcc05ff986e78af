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
			// Only codes ERROR_BAD_STATUS_LINE and ERROR_NOT_STATUS_PAGE store the message in
			// trackInfoError. All other codes are ignored.
			case StreamInfoTask.ERROR_BAD_STATUS_LINE:
			case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
			radio.lastBadHtml = message;
			break;

			default:
			return;
		}
	}

	final Radio89274 radio;
	final AudioItem item;
}
