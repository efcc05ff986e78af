/*
 * Fills the activity's track info fields from a lookup result for one item, then opens dialog 2
 * after removing dialog 3. A null result blanks artist, album and year. The title and description
 * always come from the item, and the shoutcast field is always cleared.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio249186TrackInfoCallback implements TrackInfoCallback {
		Radio249186TrackInfoCallback(Radio249186 radio, AudioItem item) { this.radio = radio; this.item = item; }
		final Radio249186 radio;
		final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfo(); 
		radio.trackInfoTitle       = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist     = trackInfo.artist; 
			radio.trackInfoAlbum      = trackInfo.album; 
			radio.trackInfoYear       = trackInfo.year; 
		}
		else {
			radio.trackInfoArtist     = ""; 
			radio.trackInfoAlbum      = ""; 
			radio.trackInfoYear       = ""; 
		}
		radio.trackInfoShoutcast  = ""; 
		radio.trackInfoDescription = item.description; 
		radio.updateTrackInfoViews();   
		radio.showingTrackInfo = true;
		radio.refreshTrackInfoState();  
		radio.showDialog(2);
	}
}
