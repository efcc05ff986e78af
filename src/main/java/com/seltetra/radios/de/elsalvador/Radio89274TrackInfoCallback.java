/*
 * Takes a tag lookup result for one AudioItem and fills the radio object's track info fields from
 * it, then swaps the progress dialog for the track info dialog. The title and description always
 * come from the item; a null result leaves artist, album and year empty.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio89274TrackInfoCallback implements TrackInfoCallback {

	Radio89274TrackInfoCallback(Radio89274 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(Radio89274.DIALOG_GETTING_TRACK_INFO);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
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
		radio.updateTrackInfoViews();
		// showingTrackInfo is set before refreshTrackInfoState and showDialog(DIALOG_TRACK_INFO) run.
		radio.showingTrackInfo = true;
		radio.refreshTrackInfoState();
		radio.showDialog(Radio89274.DIALOG_TRACK_INFO);

	}

	final Radio89274 radio;

	final AudioItem item;
}
