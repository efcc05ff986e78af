package com.seltetra.radios.de.elsalvador;

final class Radio249188$17 implements Runnable {
	private final Radio249188 radio;
	private final AudioItem audioItem;

	Radio249188$17(Radio249188 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.dismissProgress();
		radio.cancelLookup();
		radio.infoTitle = audioItem.title;
		radio.infoArtist = "";
		radio.infoAlbum = "";
		radio.infoDetails = "";
		radio.infoNotes = "";
		radio.infoUrl = audioItem.url;
		radio.updateInfoDialog();
		radio.showingInfo = true;
		radio.showDialog(2);
	}
}
