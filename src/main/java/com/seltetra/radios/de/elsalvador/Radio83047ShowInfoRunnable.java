package com.seltetra.radios.de.elsalvador;

final class Radio83047ShowInfoRunnable implements Runnable {


	final /* synthetic */ Radio83047 radio83047Radio_AudioService;
	final /* synthetic */ AudioItem val$audioItem;

	Radio83047ShowInfoRunnable(Radio83047 radio, AudioItem item) {
		radio83047Radio_AudioService = radio;
		val$audioItem = item;
	}

	/**
	 * Shows the item's own title and description with empty metadata.
	 */
	@Override
	public final void run() {
		radio83047Radio_AudioService.removeDialog(3);
		radio83047Radio_AudioService.hideLoadingState();
		// The pending lookup is let go before the fields are replaced here.
		radio83047Radio_AudioService.saveTrackInfoState();
		radio83047Radio_AudioService.trackInfoTitle = val$audioItem.title;
		radio83047Radio_AudioService.trackInfoArtist = "";
		radio83047Radio_AudioService.trackInfoAlbum = "";
		radio83047Radio_AudioService.trackInfoYear = "";
		radio83047Radio_AudioService.trackInfoShoutcast = "";
		radio83047Radio_AudioService.trackInfoDescription = val$audioItem.description;
		radio83047Radio_AudioService.updateTrackInfoViews();
		radio83047Radio_AudioService.showingTrackInfo = true;
		radio83047Radio_AudioService.showDialog(2);
	}

}
