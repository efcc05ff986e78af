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
	public final void onLoaded(TrackInfo2 info)
	{
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int reason)
	{
		// Only a bad status line or a page that is not a status page keeps the response text in
		// lastBadHtml. Other errors are ignored.
		if (reason == StreamInfoTask.ERROR_BAD_STATUS_LINE
				|| reason == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
			radio.lastBadHtml = html;
		}
	}
}
