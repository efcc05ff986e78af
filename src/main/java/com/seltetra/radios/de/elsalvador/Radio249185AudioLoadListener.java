package com.seltetra.radios.de.elsalvador;

final class Radio249185AudioLoadListener implements StreamInfoTask.AudioLoadListener
{
	final /* synthetic */Radio249185 this$0;
	final /* synthetic */AudioItem val$songToShow;

	Radio249185AudioLoadListener(Radio249185 radio, AudioItem audioitem)
	{
		this$0 = radio;
		val$songToShow = audioitem;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackinfo2)
	{
		this$0.showTrackInfo(val$songToShow, trackinfo2);
	}

	@Override
	public final void onError(String s, int i)
	{
		switch (i)
		{
		// Only error codes -3 and -1 keep the returned text in lastBadHtml. All other codes are
		// dropped.
		case -3:
		case -1:
			this$0.lastBadHtml = s;
			break;
		default:
			break;
		}
	}
}
