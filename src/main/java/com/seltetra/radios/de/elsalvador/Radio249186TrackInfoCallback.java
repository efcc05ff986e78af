package com.seltetra.radios.de.elsalvador;

final class Radio249186TrackInfoCallback implements TrackInfoCallback {
		Radio249186TrackInfoCallback(Radio249186 radio249186, AudioItem item) { outer = radio249186; this.item = item; }
		final Radio249186 outer;
		final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.clearTrackInfo(); 
		outer.trackInfoTitle       = item.title;
		// With null track info the fields are emptied, so values from a previously shown item do
		// not remain.
		if (trackInfo != null) {
			outer.trackInfoArtist     = trackInfo.artist; 
			outer.trackInfoAlbum      = trackInfo.album; 
			outer.trackInfoYear       = trackInfo.year; 
		}
		else {
			outer.trackInfoArtist     = ""; 
			outer.trackInfoAlbum      = ""; 
			outer.trackInfoYear       = ""; 
		}
		// Always cleared, so nothing from an earlier item is shown here.
		outer.trackInfoShoutcast  = ""; 
		outer.trackInfoDescription = item.description; 
		outer.updateTrackInfoViews();   
		outer.showingTrackInfo = true;
		outer.refreshTrackInfoState();  
		outer.showDialog(2);
	}
}
