/*
 * Fills Radio83067's track info from a TrackInfo result, with artist, album and year taken from
 * it, or empty strings when it is null. Title and description come from the AudioItem and
 * shoutcast stays empty. It then removes dialog 3 and shows dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83067_TrackInfoCallback implements TrackInfoCallback {
	final Radio83067 radio;
	final AudioItem item;

	Radio83067_TrackInfoCallback(final Radio83067 radio,
	                              final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.resetTrackInfo();
		this.radio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.bindTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.prepareTrackInfoDialog();
		this.radio.showDialog(2);
	}
}
