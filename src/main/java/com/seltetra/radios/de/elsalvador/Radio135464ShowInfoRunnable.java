/*
 * When run, it removes dialog 3 and calls clearTrackInfo and refreshTrackInfoState on the owner.
 * It fills the owner's track info fields from the AudioItem alone, with the other fields emptied,
 * then calls updateTrackInfoViews, sets showingTrackInfo and shows dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio135464ShowInfoRunnable implements Runnable {
	
	final Radio135464 owner;
	
	final AudioItem item;
	
	Radio135464ShowInfoRunnable(Radio135464 radio, AudioItem audioItem){
		super();
		owner = radio;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.refreshTrackInfoState();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
