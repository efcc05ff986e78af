package com.seltetra.radios.de.elsalvador;

/**
 * Shows an item's own title and description with no online details, then opens dialog 2.
 */
final class Radio178039$17 implements Runnable {

	final Radio178039 radio;
	final AudioItem item;

	Radio178039$17(Radio178039 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfoLoading();
		radio.refreshTrackInfoDisplay();
		radio.title = item.title;
		// These are blanked so that values from a previous item are not left on screen.
		radio.artist = "";
		radio.album = "";
		radio.year = "";
		radio.shoutcast = "";
		radio.description = item.description;
		radio.updateTrackInfoViews();
		radio.isVisible = true;
		radio.showDialog(2);
	}
}
