package com.seltetra.radios.de.elsalvador;

final class TrackInfoFallback implements Runnable {

	final Radio83065 radio;
	final AudioItem item;
	
	TrackInfoFallback(Radio83065 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
        this.radio.removeDialog(3);
		this.radio.resetTrackInfoState();
        // Unlike Radio83065TrackInfoReadyCallback, the display is updated right after the reset, before
        // these fields are filled and before showingTrackInfo is set.
        this.radio.updateTrackInfoDisplay();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.refreshTrackInfoViews();
		this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
	}
}
