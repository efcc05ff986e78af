/*
 * Takes a track info result for one item, closes dialog 3, fills radio's track info fields from
 * the item and result, updates the views, then opens dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio249191TrackInfoCallback implements TrackInfoCallback
{
	final Radio249191 radio;
	final AudioItem item;

	Radio249191TrackInfoCallback(final Radio249191 radio, 
			final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result gives empty artist, album and year; title and description still come from
		// item.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.refreshTrackInfoState();
		radio.showDialog(2);
	}
}
