package com.seltetra.radios.de.elsalvador;

final class Radio249188TrackInfoCallback implements TrackInfoCallback {
	private final Radio249188 radio;
	private final AudioItem audioItem;

	Radio249188TrackInfoCallback(Radio249188 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(Radio249188.WAITING_TO_GET_TRACK_INFO_DIALOG);
		radio.clearTrackInfo();
		radio.trackInfoTitle = audioItem.title;
		// A null result still opens the info dialog, with artist, album and year blank and only
		// the item's title and description filled in.
		if (null != trackInfo)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Notes are cleared on every lookup, so text from an earlier item is not shown.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.refreshTrackInfoState();
		radio.showDialog(Radio249188.TRACK_INFO_DIALOG);
	}
}
