/*
 * Takes a track info lookup result for one item and shows it in Radio89266's dialog. Artist, album
 * and year come from the TrackInfo, or become empty when it is null; title and description come
 * from the item and shoutcast is cleared. showingTrackInfo is set before the menu update, and
 * dialog 2 opens last.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio89266TrackInfoCallback implements TrackInfoCallback {
	final Radio89266 outer;
	final AudioItem audioItem;

	Radio89266TrackInfoCallback(Radio89266 radio, AudioItem audioItem) {
		this.outer = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.hideTrackInfoProgress();
		this.outer.trackInfoTitle = this.audioItem.title;
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.audioItem.description;
		this.outer.updateTrackInfoViews();
		this.outer.showingTrackInfo = true;
		this.outer.updateTrackInfoMenu();
		this.outer.showDialog(2);
	}
}
