/*
 * Fallback for a Radio249188 lookup that returns nothing. It shows TRACK_INFO_DIALOG with the
 * item's own title and description, and every fetched field is left blank.
 */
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
		// Uses the activity's named dialog constants. The waiting dialog is removed before the
		// info dialog is shown.
		radio.removeDialog(Radio249188.WAITING_TO_GET_TRACK_INFO_DIALOG);
		radio.clearTrackInfo();
		radio.refreshTrackInfoState();
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(Radio249188.TRACK_INFO_DIALOG);
	}
}
