/*
 * Resets the Radio197030 track panel for one item: it closes dialog 3 and clears old info, fills
 * only the title and description from the item, empties the other fields, then shows dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197030ResetInfoRunnable implements Runnable {
	final Radio197030 radio;
	final AudioItem item;
	
	Radio197030ResetInfoRunnable(final Radio197030 radio, final AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.refreshDisplay();
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.refreshTrackViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
