/*
 * Shows dialog 2 for an item with no lookup result, taking only title and description from the
 * item and blanking the rest.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83038ShowInfoRunnable implements Runnable {
	final Radio83038 radio;
	final AudioItem item;
	
	Radio83038ShowInfoRunnable(Radio83038 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog (3);
		radio.stopTrackInfoThreads();
		// Here it runs before the fields are set; the callback runs it after
		// updateTrackInfoDisplay.
		radio.dismissTrackInfoProgress();		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoDisplay();
		radio.showingTrackInfo = true;			
		radio.showDialog(2);
	}

}
