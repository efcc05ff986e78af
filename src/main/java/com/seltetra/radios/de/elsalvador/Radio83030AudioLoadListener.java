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
		// Codes ERROR_NOT_STATUS_PAGE and ERROR_BAD_STATUS_LINE store the message in lastBadHtml;
		// ERROR_UNREACHABLE and any other code are ignored.
		switch(reason)
		{
		case StreamInfoTask.ERROR_NOT_STATUS_PAGE: 
			owner.lastBadHtml = html;
			break;
		
		case StreamInfoTask.ERROR_UNREACHABLE: 
		default:
			break;

		case StreamInfoTask.ERROR_BAD_STATUS_LINE: 
			owner.lastBadHtml = html;
			break;
		}		
	}
}
