package com.seltetra.radios.de.elsalvador;

final class Radio249185ShowInfoRunnable implements Runnable
{
	final /* synthetic */Radio249185 this$0;
	final /* synthetic */AudioItem val$songToShow;

	Radio249185ShowInfoRunnable(Radio249185 radio, AudioItem audioitem)
	{
		this$0 = radio;
		val$songToShow = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.hideProgressBar();
		this$0.showProgressBar();
		this$0.trackInfoTitle = val$songToShow.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$songToShow.description;
		this$0.fireTrackChanged();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
