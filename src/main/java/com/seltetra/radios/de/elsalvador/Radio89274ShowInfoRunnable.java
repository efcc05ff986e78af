package com.seltetra.radios.de.elsalvador;

final class Radio89274ShowInfoRunnable implements Runnable {


	Radio89274ShowInfoRunnable(Radio89274 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// This gives the same result as a null trackInfo in Radio89274TrackInfoCallback, except that refreshTrackInfoState
		// runs before the fields are set.
		radio.removeDialog(Radio89274.DIALOG_GETTING_TRACK_INFO);
		radio.clearTrackInfo();
		radio.refreshTrackInfoState();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(Radio89274.DIALOG_TRACK_INFO);
	}

	final Radio89274 radio;

	final AudioItem item;
}
