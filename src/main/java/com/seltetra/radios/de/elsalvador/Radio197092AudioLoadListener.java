/*
 * Reports a stream-info load for one Radio197092 item, passing a successful result with the
 * captured track to outer.showTrackInfo.
 */
package com.seltetra.radios.de.elsalvador;

	final class Radio197092AudioLoadListener implements StreamInfoTask.AudioLoadListener
	{
		final Radio197092 outer;
		final AudioItem track;
		
		Radio197092AudioLoadListener(Radio197092 outer, AudioItem track)
		{
			this.outer = outer;
			this.track = track;
		}
		
		@Override
		public final void onLoaded(TrackInfo2 trackInfo)
		{
			outer.showTrackInfo(track, trackInfo);
		}

		@Override
		public final void onError(String html, int errorCode)
		{
			// Only -3 and -1 store html in lastBadHtml; other codes are ignored.
			if (errorCode == -3 || errorCode == -1)
			{
				outer.lastBadHtml = html;
			}
		}
	}
