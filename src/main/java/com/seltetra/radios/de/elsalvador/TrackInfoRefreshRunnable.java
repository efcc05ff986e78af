package com.seltetra.radios.de.elsalvador;

/**
 * Runnable that displays the track dialog with only the item's own title and
 * description.
 */
final class TrackInfoRefreshRunnable implements Runnable {

	private final AudioItem item;
	private final Radio197091 owner;

	TrackInfoRefreshRunnable(Radio197091 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.clearTrackInfo();
		// The state is refreshed before showingTrackInfo is set to true. Radio197091TrackInfoDialogCallback
		// does this in the opposite order.
		owner.refreshTrackInfoState();

		owner.trackInfoTitle = item.title;

		// Only the item's own title and description are shown. Every other field is blanked.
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
