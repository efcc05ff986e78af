package com.seltetra.radios.de.elsalvador;

final class Radio249185AudioLoadListener implements StreamInfoTask.AudioLoadListener
{
	final Radio249185 radio;
	final AudioItem item;

	Radio249185AudioLoadListener(Radio249185 radio, AudioItem item)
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
		switch (reason)
		{
		// Only a bad status line or a page that is not a status page keeps the returned text in
		// lastBadHtml. All other reasons are dropped.
		case StreamInfoTask.ERROR_BAD_STATUS_LINE:
		case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
			radio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
