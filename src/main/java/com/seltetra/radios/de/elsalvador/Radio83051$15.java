package com.seltetra.radios.de.elsalvador;

/**
 * Tied to one AudioItem; passes loaded track info to Radio83051.showTrackInfo.
 */
final class Radio83051$15 implements StreamInfoTask.AudioLoadListener
{
	Radio83051$15(Radio83051 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo2 info)
	{
		Radio83051.showTrackInfo(this.radio, item, info);
	}
	
	@Override
	public final void onLoadResult(String html, int result)
	{
		// Only results -3 and -1 store the HTML. Other results keep the previous lastBadHtml.
		if (result == -3 || result == -1)
		{
			this.radio.lastBadHtml = html;
		}
	}
	
	private Radio83051 radio;
	private AudioItem item;
}
