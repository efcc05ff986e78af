package com.seltetra.radios.de.elsalvador;

/**
 * Forwards track info for the item to its owner.
 */
final class Radio83030AudioLoadListener
	implements StreamInfoTask.AudioLoadListener
{
	final Radio83030 owner;

	final AudioItem item;
	
	Radio83030AudioLoadListener(Radio83030 radio, AudioItem audioitem)
	{
		owner = radio;
		item = audioitem;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackinfo2)
	{
		owner.showTrackInfo(item, trackinfo2);
	}

	@Override
	public final void onError(String html, int reason)
	{
		// Codes -1 and -3 store the message in lastBadHtml; -2 and any other code are ignored.
		switch(reason)
		{
		case -1: 
			owner.lastBadHtml = html;
			break;
		
		case -2: 
		default:
			break;

		case -3: 
			owner.lastBadHtml = html;
			break;
		}		
	}
}
