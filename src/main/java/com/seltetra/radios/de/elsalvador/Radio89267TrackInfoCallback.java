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
	 * stays. All fields are set before dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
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
		this.radio.showDialog(2);
	}
}
