/*
 * After removing dialog 3 and calling cancelAsyncTaskGetTrackInfo, fills the track info fields
 * from the item alone, blanks the tag and server fields, and shows dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio89272ShowInfoRunnable implements Runnable {
	private final Radio89272 radio;
	private final AudioItem item;

	Radio89272ShowInfoRunnable(final Radio89272 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.cancelAsyncTaskGetTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.clearOverwrittenImageIds();
		// Raised before showDialog(2), which calls onPrepareDialog.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
