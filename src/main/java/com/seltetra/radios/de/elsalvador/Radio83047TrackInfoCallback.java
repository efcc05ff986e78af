package com.seltetra.radios.de.elsalvador;

final class Radio83047TrackInfoCallback implements TrackInfoCallback {


	final /* synthetic */ Radio83047 radio83047Radio_AudioService;
	final /* synthetic */ AudioItem val$audioItem;

	Radio83047TrackInfoCallback(Radio83047 radio, AudioItem item) {
		radio83047Radio_AudioService = radio;
		val$audioItem = item;
	}

	/**
	 * Removes dialog 3 and hides the loading state first. A null info still shows the item's title
	 * and description, with empty artist, album and year.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio83047Radio_AudioService.removeDialog(3);
		radio83047Radio_AudioService.hideLoadingState();
		radio83047Radio_AudioService.trackInfoTitle = val$audioItem.title;
		if (info != null) {
			radio83047Radio_AudioService.trackInfoArtist = info.artist;
			radio83047Radio_AudioService.trackInfoAlbum = info.album;
			radio83047Radio_AudioService.trackInfoYear = info.year;
		} else {
			radio83047Radio_AudioService.trackInfoArtist = "";
			radio83047Radio_AudioService.trackInfoAlbum = "";
			radio83047Radio_AudioService.trackInfoYear = "";
		}
		// Shoutcast text is always cleared on this path.
		radio83047Radio_AudioService.trackInfoShoutcast = "";
		radio83047Radio_AudioService.trackInfoDescription = val$audioItem.description;
		radio83047Radio_AudioService.updateTrackInfoViews();
		radio83047Radio_AudioService.showingTrackInfo = true;
		// The pending lookup is let go once the fields are filled.
		radio83047Radio_AudioService.saveTrackInfoState();
		radio83047Radio_AudioService.showDialog(2);
	}

}
