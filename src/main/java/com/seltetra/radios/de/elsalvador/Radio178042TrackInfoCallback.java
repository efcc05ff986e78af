/*
 * Receives tag info for one item and shows it in the radio's info dialog. Title and description
 * come from the item, and artist, album and year come from the info, blanked when it is null.
 * Dialog 3 is removed first and dialog 2 is shown last.
 */
package com.seltetra.radios.de.elsalvador;

// Nested class Radio178042TrackInfoCallback
final class Radio178042TrackInfoCallback implements TrackInfoCallback {
    final Radio178042 radio;
    final AudioItem item;
    
    Radio178042TrackInfoCallback(Radio178042 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.resetTrackInfoRequest();
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // This path never sets shoutcast text, so it is blanked to drop any value from an earlier
        // lookup.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The fields must be set before formatting, and formatting must happen before the dialog
        // is shown.
        radio.formatTrackInfo();
        radio.showingTrackInfo = true;
        radio.updateTrackInfoMenu();
        radio.showDialog(2);
	}
}
