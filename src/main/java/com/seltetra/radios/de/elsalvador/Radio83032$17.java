package com.seltetra.radios.de.elsalvador;

final class Radio83032$17 implements Runnable {

	final Radio83032 radio;
	final AudioItem item;

	Radio83032$17(Radio83032 paramRadio, AudioItem paramAudioItem) {
		radio = paramRadio;
		item = paramAudioItem;
	}

	@Override
	public final void run() {

		radio.removeDialog(3);
		Radio83032.access$5200(radio);
		// Called before the fields are set here, while the TrackInfoCallback version calls it
		// after access$5000.
		Radio83032.access$5400(radio);
		radio.trackInfoTitle = item.title;
		// No info is available on this path, so every info field is blanked.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

        Radio83032.access$5000(radio);
        radio.showingTrackInfo = true;

        radio.showDialog(2);
    }
}
