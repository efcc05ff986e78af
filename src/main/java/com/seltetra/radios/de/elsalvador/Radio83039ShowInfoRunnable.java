/*
 * Posted Runnable that closes dialog 3 and the progress dialog and runs
 * checkShowTrackInfoDescription. It then fills title and description from the item and empties the
 * other fields before updateTrackInfoDurationAndSize and showDialog(2). showingTrackInfo is set
 * before the dialog opens.
 */
package com.seltetra.radios.de.elsalvador;

//---Shows the track-info dialog without artist, album and year
final class Radio83039ShowInfoRunnable implements Runnable {

	final Radio83039 radio;
	final AudioItem item;

	Radio83039ShowInfoRunnable(Radio83039 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}//init

	@Override
	public final void run()  {

		radio.removeDialog(3);

		//---Dismiss the progress-dialog
		radio.dismissProgressDialog();
		radio.checkShowTrackInfoDescription();

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoDurationAndSize();
		radio.showingTrackInfo = true;
		radio.showDialog(2);

	}//run

}
