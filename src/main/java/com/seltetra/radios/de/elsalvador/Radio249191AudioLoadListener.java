package com.seltetra.radios.de.elsalvador;

final class Radio249191AudioLoadListener implements StreamInfoTask.AudioLoadListener
{
	final Radio249191 radio;
	final AudioItem item;

	Radio249191AudioLoadListener(final Radio249191 radio,
			final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 result)
	{
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String result, int statusCode)
	{
		// Only status codes -3 and -1 keep the response text in lastBadHtml. Other errors are
		// ignored.
		if (statusCode == -3
				|| statusCode == -1) {
			radio.lastBadHtml = result;
		}
	}
}
