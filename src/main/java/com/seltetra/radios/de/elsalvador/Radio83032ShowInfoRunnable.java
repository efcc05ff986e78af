package com.seltetra.radios.de.elsalvador;

final class Radio83032ShowInfoRunnable implements Runnable {

	final Radio83032 radio;
	final AudioItem item;

	Radio83032ShowInfoRunnable(Radio83032 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {

		radio.removeDialog(3);
		radio.clearTrackInfo();
		// Called before the fields are set here, while the TrackInfoCallback version calls it
		// after updateTrackInfoViews.
		radio.refreshTrackInfoState();
		radio.trackInfoTitle = item.title;
		// No info is available on this path, so every info field is blanked.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;

        radio.showDialog(2);
    }
}
