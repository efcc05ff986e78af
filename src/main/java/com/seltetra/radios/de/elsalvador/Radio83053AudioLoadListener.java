package com.seltetra.radios.de.elsalvador;

/**
 * Listener for one item's track info. Success is handed to the radio, while an error shows nothing
 * and only records the returned HTML for two codes.
 */
final class Radio83053AudioLoadListener implements StreamInfoTask.AudioLoadListener
{
	final Radio83053 radio;
	final AudioItem item;

	Radio83053AudioLoadListener(final Radio83053 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded( final TrackInfo2 trackInfo )
	{
		this.radio.showTrackInfo (this.item, trackInfo);
	}

	@Override
	public final void onError( final String html, final int errorCode )
	{
		// Only these error codes remember the returned HTML
		switch (errorCode)
		{
			case StreamInfoTask.ERROR_BAD_STATUS_LINE:
			case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
				this.radio.lastBadHtml = html;
				break;
		}
	}
}
