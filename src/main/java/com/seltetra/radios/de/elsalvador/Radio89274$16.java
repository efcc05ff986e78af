package com.seltetra.radios.de.elsalvador;

final class Radio89274$16 implements TrackInfoCallback {

	Radio89274$16(Radio89274 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		// A null trackInfo leaves artist, album and summary empty. Title and description always
		// come from the item.
		radio.removeDialog(3);
		Radio89274.access$5200(radio);
		radio.trackTitle = item.title;
		if (trackInfo != null) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackSummary = trackInfo.summary;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackSummary = "";
		}
		radio.trackComment = "";
		radio.trackDescription = item.description;
		Radio89274.access$5000(radio);
		// trackInfoLoaded is set before access$5400 and showDialog(2) run.
		radio.trackInfoLoaded = true;
		Radio89274.access$5400(radio);
		radio.showDialog(2);

	}

	final Radio89274 radio;

	final AudioItem item;
}
