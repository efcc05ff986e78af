package com.seltetra.radios.de.elsalvador;

final class Radio249189ShowInfoRunnable
	implements Runnable
{

	final Radio249189 radio;
	final AudioItem item;

	Radio249189ShowInfoRunnable(Radio249189 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same fallback as a null TrackInfo, except the pending item is cleared before the fields are
		// filled and before showingTrackInfo is set.
		radio.removeDialog(3);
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
		radio.showDialog(2);
	}
}
