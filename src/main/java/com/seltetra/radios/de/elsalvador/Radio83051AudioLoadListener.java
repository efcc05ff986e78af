/*
 * Passes the result of a stream-info load for one item to its Radio83051 activity: loaded info
 * goes to showTrackInfo, and for the bad-status-line and not-status-page errors the returned HTML
 * is stored in lastBadHtml, while other errors do nothing.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83051AudioLoadListener implements StreamInfoTask.AudioLoadListener
{
	Radio83051AudioLoadListener(Radio83051 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackInfo2 info)
	{
		this.radio.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String html, int result)
	{
		if (result == StreamInfoTask.ERROR_BAD_STATUS_LINE || result == StreamInfoTask.ERROR_NOT_STATUS_PAGE)
		{
			this.radio.lastBadHtml = html;
		}
	}
	
	private Radio83051 radio;
	private AudioItem item;
}
