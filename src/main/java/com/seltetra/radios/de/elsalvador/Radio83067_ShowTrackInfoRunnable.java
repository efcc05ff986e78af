/*
 * Resets Radio83067's track info from the AudioItem alone, with title and description filled and
 * the artist, album, year and shoutcast fields left empty. It then removes dialog 3 and shows
 * dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83067_ShowTrackInfoRunnable implements Runnable {
	final Radio83067 radio;
	final AudioItem item;

	Radio83067_ShowTrackInfoRunnable(final Radio83067 radio,
	                                  final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.resetTrackInfo();
		this.radio.prepareTrackInfoDialog();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.bindTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
