/*
 * Runnable that closes dialog 3 and shows dialog 2 with only the item's title and description,
 * blanking every other track-info field.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83033TrackInfoRefresh implements Runnable {
	private final Radio83033 owner;
	private final AudioItem item;

	Radio83033TrackInfoRefresh(Radio83033 radio, AudioItem radioPlaylistItem) {
		owner = radio;
		item = radioPlaylistItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		Radio83033.resetTrackInfo(owner);
        // Unlike the callback, the panel is refreshed right after the reset, before the fields are
        // refilled.
        Radio83033.refreshTrackInfoPanel(owner);
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Radio83033.updateTrackInfoViews(owner);
		
		owner.showingTrackInfo = true;		
		owner.showDialog(2);
	}
}
