package com.seltetra.radios.de.elsalvador;

	final class Radio197092AudioLoadListener implements StreamInfoTask.AudioLoadListener
	{
		final Radio197092 outer;
		final AudioItem track;
		
		Radio197092AudioLoadListener(Radio197092 arg0, AudioItem paramAudioItem)
		{
			outer = arg0;
			track = paramAudioItem;
		}
		
		@Override
		public final void onLoaded(TrackInfo2 paramTrackInfo)
		{
			outer.showTrackInfo(track, paramTrackInfo);
		}

		@Override
		public final void onError(String contentData, int httpResult)
		{
			// Content is kept only for these two codes; any other code leaves lastBadHtml
			// unchanged.
			if (httpResult == -3 || httpResult == -1)
			{
				outer.lastBadHtml = contentData;
			}
		}
	}
