/*
 * Passes a stream lookup result for one item to Radio197027.showTrackInfo. An error with code -3
 * or -1 stores the response in lastBadHtml, and other codes are ignored.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197027AudioLoadListener implements StreamInfoTask.AudioLoadListener {

	final Radio197027 radio;
	final AudioItem item;

	Radio197027AudioLoadListener(final Radio197027 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(final TrackInfo2 info)
	{
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String response, final int code)
	{
		switch(code)
		{
			case -3:
			case -1:
			{
				radio.lastBadHtml = response;
				break;
			}
		}
	}
}
