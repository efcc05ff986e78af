/*
 * Callback for a finished TrackInfo lookup that closes dialog 3 and the progress dialog. The item
 * supplies title and description, and the result supplies artist, album and year, which become
 * empty strings when it is null. checkShowTrackInfoDescription runs only after the fields are set,
 * just before dialog 2 opens.
 */
package com.seltetra.radios.de.elsalvador;

//---Shows the track-info dialog once the track info has been fetched
final class Radio83039TrackInfoCallback implements TrackInfoCallback {

	final Radio83039 radio;
	final AudioItem item;

	Radio83039TrackInfoCallback(Radio83039 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}//init

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)  {

		radio.removeDialog(3);
		
		//---Dismiss the progress-dialog
		radio.dismissProgressDialog();

		radio.trackInfoTitle = item.title;

		if(trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoDurationAndSize();
		radio.showingTrackInfo = true;
		radio.checkShowTrackInfoDescription();

		radio.showDialog(2);
		
	}//onTrackInfo

}
