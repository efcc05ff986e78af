package com.seltetra.radios.de.elsalvador;

/**
 * Fills the activity's track fields for one item from online info, then opens dialog 2.
 */
final class Radio178039$16 implements TrackInfoCallback {

	final Radio178039 radio;
	final AudioItem item;

	Radio178039$16(Radio178039 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo onlineTrackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfoLoading();
		radio.title = item.title;
		// With no online info, artist, album and year are blanked so values from a previous item
		// are not shown.
		if (onlineTrackInfo != null) {
			radio.artist = onlineTrackInfo.artist;
			radio.album = onlineTrackInfo.album;
			radio.year = onlineTrackInfo.year;
		} else {
			radio.artist = "";
			radio.album = "";
			radio.year = "";
		}
		radio.shoutcast = "";
		radio.description = item.description;
		// The fields must be assigned before this call so the views pick up the new values.
		radio.updateTrackInfoViews();
		radio.isVisible = true;
		radio.refreshTrackInfoDisplay();
		radio.showDialog(2);
	}
}
