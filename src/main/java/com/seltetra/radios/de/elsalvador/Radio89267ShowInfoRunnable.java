package com.seltetra.radios.de.elsalvador;

final class Radio89267ShowInfoRunnable implements Runnable {

	final Radio89267 radio;
	final AudioItem item;

	Radio89267ShowInfoRunnable(Radio89267 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * This is the same display as when no track info arrives: every field except the title and
	 * description is cleared before TRACK_INFO_DIALOG opens.
	 */
	@Override
	public final void run() {
		this.radio.removeDialog(Radio89267.GETTING_TRACK_INFO_DIALOG);
		this.radio.clearTrackInfo();
		this.radio.refreshTrackInfoState();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.updateTrackInfoViews();
		this.radio.trackInfoShowing = true;
		this.radio.showDialog(Radio89267.TRACK_INFO_DIALOG);
	}
}
