/*
 * Passes stream info results for one audio item to the radio activity. A loaded result goes to
 * showTrackInfo, and the HTML from two specific errors is kept in lastBadHtml.
 */
package com.seltetra.radios.de.elsalvador;

final class ShowTrackInfoListener implements StreamInfoTask.AudioLoadListener
{
	final Radio197102 radio;

	final AudioItem item;

	ShowTrackInfoListener (final Radio197102 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override public final void onLoaded (final TrackInfo2 info)
	{
		radio.showTrackInfo (item, info);
	}
	
	@Override public final void onError (final String html, final int error)
	{
		// Only these two error codes keep the returned text.
		if ((error == StreamInfoTask.ERROR_BAD_STATUS_LINE) || (error == StreamInfoTask.ERROR_NOT_STATUS_PAGE))
			radio.lastBadHtml = html;
	}
}
