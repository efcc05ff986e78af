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
		// Same steps as TrackInfoDialogCallback without details. Only title and description come
		// from the item, and every other field is cleared before dialog 2 is shown.
		this.radio.removeDialog(3);
		Radio135465.access$5200(this.radio);
		Radio135465.access$5400(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio135465.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
