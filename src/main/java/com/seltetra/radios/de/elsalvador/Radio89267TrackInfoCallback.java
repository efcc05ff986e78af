package com.seltetra.radios.de.elsalvador;

final class Radio89267TrackInfoCallback implements TrackInfoCallback {

	final Radio89267 radio;
	final AudioItem item;

	Radio89267TrackInfoCallback(Radio89267 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Missing track info clears the fields to empty strings, so nothing from an earlier track
	 * stays. All fields are set before TRACK_INFO_DIALOG is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(Radio89267.GETTING_TRACK_INFO_DIALOG);
		this.radio.clearTrackInfo();
		this.radio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		}
		else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.updateTrackInfoViews();
		this.radio.trackInfoShowing = true;
		this.radio.refreshTrackInfoState();
		this.radio.showDialog(Radio89267.TRACK_INFO_DIALOG);
	}
}
