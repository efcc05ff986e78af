package com.seltetra.radios.de.elsalvador;

final class TrackInfoReceiver implements TrackInfoCallback {
	
	final Radio83026 outer;
	final AudioItem item;

	TrackInfoReceiver(Radio83026 service, AudioItem audioItem) {
		outer = service;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Radio83026.access$5200(outer);
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio83026.access$5000(outer);
		outer.showingTrackInfo = true;
		Radio83026.access$5400(outer);
		// showingTrackInfo is set before dialog 2 is shown; dialog 3 was removed first.
		outer.showDialog(2);
	}
}
