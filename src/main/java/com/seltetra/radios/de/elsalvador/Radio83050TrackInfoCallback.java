/*
 * Callback that closes dialog 3, fills the owner's track fields and shows the track info dialog,
 * taking title and description from the audio item and artist, album and year from the received
 * info.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83050TrackInfoCallback implements TrackInfoCallback {

    private final Radio83050 owner;
    private final AudioItem item;

    Radio83050TrackInfoCallback (Radio83050 owner, AudioItem ai) {
    	this.owner = owner;
    	this.item = ai;
    }
    
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		owner.removeDialog(3);

		// show info
		owner.prepareTrackInfo();
		owner.trackTitle = item.title;
		// A null info leaves artist, album and year empty instead of dereferencing it.
		if (ti != null) {
			owner.trackArtist = ti.artist;
			owner.trackAlbum = ti.album;
			owner.trackYear = ti.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.refreshControls();
		owner.showDialog(Radio83050.DIALOG_SHOW_TRACK_INFO);
	}

}
