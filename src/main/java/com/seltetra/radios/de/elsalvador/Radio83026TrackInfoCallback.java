/*
 * Turns a track info result into dialog 2 for the item captured at construction: it removes dialog
 * 3, writes the result into the outer activity's track info fields, then shows dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83026TrackInfoCallback implements TrackInfoCallback {
	
	final Radio83026 outer;
	final AudioItem item;

	Radio83026TrackInfoCallback(Radio83026 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to "", so values
		// from an earlier track are overwritten.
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
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.refreshTrackInfoState();
		// showingTrackInfo is set before dialog 2 is shown; dialog 3 was removed first.
		outer.showDialog(2);
	}
}
