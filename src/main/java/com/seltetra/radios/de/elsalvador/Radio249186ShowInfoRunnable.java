package com.seltetra.radios.de.elsalvador;

final class Radio249186ShowInfoRunnable implements Runnable {
		Radio249186ShowInfoRunnable(Radio249186 radio249186, AudioItem item) { outer = radio249186; this.item = item; }
		final Radio249186 outer;
		final AudioItem item;

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo(); 
		outer.refreshTrackInfoState(); 
		outer.trackInfoTitle       = item.title;
		outer.trackInfoArtist      = ""; 
		outer.trackInfoAlbum       = ""; 
		outer.trackInfoYear        = ""; 
		outer.trackInfoShoutcast   = ""; 
		outer.trackInfoDescription = item.description; 
		outer.updateTrackInfoViews();   
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
