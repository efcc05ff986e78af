/*
 * Runnable that closes dialog 3, fills the owner's track fields from the audio item alone and then
 * shows the track info dialog.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83050ShowInfoRunnable implements Runnable {

    private final Radio83050 owner;
    private final AudioItem item;

    Radio83050ShowInfoRunnable (Radio83050 owner, AudioItem ai) {
    	this.owner = owner;
    	this.item = ai;
    }
    
	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.prepareTrackInfo();
		owner.refreshControls();
		
		owner.trackTitle = item.title;
		// Only title and description come from the item; the other fields are blanked so earlier
		// track data does not carry over.
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(Radio83050.DIALOG_SHOW_TRACK_INFO);
	}
    
}
