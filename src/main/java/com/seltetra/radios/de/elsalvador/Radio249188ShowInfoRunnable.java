package com.seltetra.radios.de.elsalvador;

final class Radio249188ShowInfoRunnable implements Runnable {
	private final Radio249188 radio;
	private final AudioItem audioItem;

	Radio249188ShowInfoRunnable(Radio249188 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.dismissProgress();
		radio.cancelLookup();
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.updateInfoDialog();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
