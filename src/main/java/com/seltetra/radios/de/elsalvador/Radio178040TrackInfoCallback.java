/*
 * Receives the result of a tag lookup for one item and fills Radio178040's track info fields:
 * title and description always come from the item, while artist, album and year come from the
 * result or are blank when it is null. Dialog 3 is removed first, and dialog 2 is shown last,
 * after showingTrackInfo is set.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio178040TrackInfoCallback implements TrackInfoCallback
{
	final Radio178040 radio;
	final AudioItem item;

	Radio178040TrackInfoCallback(Radio178040 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
	   this.radio.removeDialog(3);
	   this.radio.clearTrackInfo();
	   this.radio.trackInfoTitle = this.item.title;
		if (info != null)
		{
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		}
		else
		{
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.updateTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.refreshTrackInfoState();
		this.radio.showDialog(2);
	}
}
