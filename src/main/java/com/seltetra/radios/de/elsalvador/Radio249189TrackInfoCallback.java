package com.seltetra.radios.de.elsalvador;

final class Radio249189TrackInfoCallback
	implements TrackInfoCallback
{
	final Radio249189 radio;
	final AudioItem item;

	Radio249189TrackInfoCallback(Radio249189 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {

		// Dialog 3 is removed first. Fields are set before updateTrackInfoViews runs and
		// showingTrackInfo is set before refreshTrackInfoState. A null info leaves blank fields,
		// and the dialog is still shown.
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;

		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
		}

		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.refreshTrackInfoState();
		radio.showDialog(2);
	}
}
