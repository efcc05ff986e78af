/*
 * Fills a Radio89268 screen's track-info fields from a tag lookup for one item, then opens its
 * info dialog. Title and description come from the item, and artist, album and year come from the
 * lookup. The shoutcast field is emptied, and showingTrackInfo is set before the dialog is
 * requested.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio89268TrackInfoCallback implements TrackInfoCallback {

	final Radio89268 radio;
	final AudioItem item;

	Radio89268TrackInfoCallback(Radio89268 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * A null track still opens TRACK_INFO_DIALOG, with artist, album and year set to empty strings instead
	 * of null.
	 */
	@Override
	public final void onTrackInfo(TrackInfo track) {
		
		radio.removeDialog(Radio89268.GETTING_TRACK_INFO_DIALOG);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		if (track != null) {
			radio.trackInfoArtist = track.artist;
			radio.trackInfoAlbum = track.album;
			radio.trackInfoYear = track.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.refreshTrackInfoState();
		radio.showDialog(Radio89268.TRACK_INFO_DIALOG);
	}
}
