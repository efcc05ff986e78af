/*
 * Relays a stream info lookup's outcome to Radio197024 for the item given at construction: loaded
 * info goes to showTrackInfo, and some error responses are stored in lastBadHtml.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197024AudioLoadListener implements StreamInfoTask.AudioLoadListener
{
	final Radio197024 radio;
	final AudioItem item;
	
	Radio197024AudioLoadListener(Radio197024 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackInfo2 trackInfo2)
	{
		radio.showTrackInfo(item, trackInfo2);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		/* Only codes -3 and -1 keep the HTML */
		if (errorCode != -3 && errorCode != -1)
			return;
		radio.lastBadHtml = html;
	}
}
