/*
 * Fills the radio's track-info fields from the audio item alone, with artist, album, year and
 * stream fields set empty, then replaces dialog 3 with dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class ShowTrackInfoRunnable implements Runnable {
	
	// Members
	final Radio135465 radio;
	final AudioItem item;
	
	// Constructors
	ShowTrackInfoRunnable(Radio135465 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.clearTrackInfo();
		// refreshTrackInfoState runs here before the fields are filled, whereas
		// TrackInfoDialogCallback runs it after showingTrackInfo is set.
		this.radio.refreshTrackInfoState();
		this.radio.trackTitle = this.item.title;
		this.radio.trackArtist = "";
		this.radio.trackAlbum = "";
		this.radio.trackYear = "";
		this.radio.trackShoutcast = "";
		this.radio.trackDescription = this.item.description;
		this.radio.updateTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
