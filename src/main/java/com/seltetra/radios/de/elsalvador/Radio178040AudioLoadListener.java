/*
 * Forwards the outcome of a stream info lookup for one item to Radio178040: loaded info goes to
 * showTrackInfo with the item, and errors -3 or -1 store the received HTML in lastBadHtml.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio178040AudioLoadListener implements StreamInfoTask.AudioLoadListener
{
	final Radio178040 radio;
	final AudioItem item;

	Radio178040AudioLoadListener(Radio178040 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 info2)
	{
	   this.radio.showTrackInfo(this.item, info2);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		if (errorCode == -3
			|| errorCode == -1)
		{
			this.radio.lastBadHtml = html;
		}
	}	
}
