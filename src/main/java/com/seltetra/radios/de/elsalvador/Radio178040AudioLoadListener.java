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
	public final void onError(String html, int focusChange)
	{
		// Only codes -3 and -1 record the html. Any other code leaves lastBadHtml unchanged.
		if (focusChange == -3
			|| focusChange == -1)
		{
			this.radio.lastBadHtml = html;
		}
	}	
}
