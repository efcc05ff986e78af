/*
 * Sets the activity's track info to the item's own title and description, blanks the artist,
 * album, year and shoutcast fields, then removes dialog 3 and shows dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

/** Shows the track info dialog with only the item's own title and
 *  description. */
final class ShowDefaultTrackInfoRunnable implements Runnable {
	final Radio197023 radio;
	final AudioItem item;

	ShowDefaultTrackInfoRunnable(final Radio197023 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfoState();
		radio.refreshTrackInfoView();
		// Fields are set after clearTrackInfoState so the reset does not wipe them.
		// updateTrackInfoFields pushes them to the view before dialog 2 is shown.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";	
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoFields();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
