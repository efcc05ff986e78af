/*
 * Passes the result of a stream-info load to the owner: a loaded track info goes on with the
 * stored item to be shown and played, and some errors keep their HTML.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197093_AudioLoadListener implements StreamInfoTask.AudioLoadListener
{
	private final Radio197093 owner;
	private final AudioItem item;

	Radio197093_AudioLoadListener(final Radio197093 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(final TrackInfo2 info) { owner.showTrackInfoAndPlay(item, info); }

	@Override
	public final void onError(final String html, final int statusCode)
	{
		// Only the status codes -3 and -1 keep the received HTML.
		switch (statusCode)
		{
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}
}
