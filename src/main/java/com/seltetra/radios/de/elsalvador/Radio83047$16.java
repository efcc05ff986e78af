package com.seltetra.radios.de.elsalvador;

final class Radio83047$16 implements TrackInfoCallback {


	final /* synthetic */ Radio83047 radio83047Radio_AudioService;
	final /* synthetic */ AudioItem val$audioItem;

	Radio83047$16(Radio83047 radio, AudioItem item) {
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
		Radio83047.hideLoadingState(radio83047Radio_AudioService);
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
		Radio83047.updateTrackInfoViews(radio83047Radio_AudioService);
		radio83047Radio_AudioService.showingTrackInfo = true;
		// State is saved after the fields are filled, so the saved copy holds this track.
		Radio83047.saveTrackInfoState(radio83047Radio_AudioService);
		radio83047Radio_AudioService.showDialog(2);
	}

}
