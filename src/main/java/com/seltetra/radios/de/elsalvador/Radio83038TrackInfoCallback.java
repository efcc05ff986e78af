/*
 * Takes a TrackInfo result for one item, fills the radio's info fields and swaps dialog 3 for
 * dialog 2. The item gives title and description. The result gives artist, album and year, which
 * are emptied when it is null.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83038TrackInfoCallback implements TrackInfoCallback {
	final Radio83038 radio;
	final AudioItem item;
	
	Radio83038TrackInfoCallback(Radio83038 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog (3);
		radio.stopTrackInfoThreads();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";			
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoDisplay();
		radio.showingTrackInfo = true;
		radio.dismissTrackInfoProgress();
		radio.showDialog(2);		
	}

}
