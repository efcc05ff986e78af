/*
 * Shows Radio197028's track info dialog with only what the item itself holds: its title and
 * description, with artist, album, year and the server field emptied. It ends any retrieval and
 * sets showingTrackInfo first.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197028ShowInfoRunnable implements Runnable {
	
	final Radio197028 radio;
	final AudioItem item;
	
	Radio197028ShowInfoRunnable(Radio197028 radio_, AudioItem item_) {
		radio = radio_;
		item = item_;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is the retrieving-track-info dialog, dialog 2 the track info dialog.
		radio.removeDialog(3);
		radio.cancelTrackInfoRetrieval();
		radio.displayIdleMessage();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";					
		radio.trackInfoDescription = item.description;
		radio.fetchedTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
