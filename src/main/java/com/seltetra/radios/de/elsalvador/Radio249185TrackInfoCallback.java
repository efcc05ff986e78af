package com.seltetra.radios.de.elsalvador;

final class Radio249185TrackInfoCallback implements TrackInfoCallback
{

	final /* synthetic */Radio249185 this$0;
	final /* synthetic */AudioItem val$songToShow;

	Radio249185TrackInfoCallback(Radio249185 radio, AudioItem audioitem)
	{
		this$0 = radio;
		val$songToShow = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 opens.
		this$0.removeDialog(3);
		this$0.hideProgressBar();
		// Title and description always come from the song, not from trackinfo.
		this$0.trackInfoTitle = val$songToShow.title;
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$songToShow.description;
		this$0.fireTrackChanged();
		this$0.showingTrackInfo = true;
		this$0.showProgressBar();
		this$0.showDialog(2);
	}
}
