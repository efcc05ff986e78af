/*
 * Removes dialog 3 and resets the activity's track info state. It takes the title and description
 * from the item and the artist, album and year from the retrieved info, then shows dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

/** Fills the activity's track info fields from the retrieved info
 *  and shows the track info dialog. */
final class TrackInfoReadyListener implements TrackInfoCallback {
	final Radio197023 radio;
	final AudioItem item;

	TrackInfoReadyListener(final Radio197023 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfoState();
		radio.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoFields();
		radio.showingTrackInfo = true;
		// Unlike ShowDefaultTrackInfoRunnable, the view is refreshed here after the fields have
		// been filled.
		radio.refreshTrackInfoView();
		radio.showDialog(2);
	}
}
