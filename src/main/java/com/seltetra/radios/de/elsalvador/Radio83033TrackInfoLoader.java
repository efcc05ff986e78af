package com.seltetra.radios.de.elsalvador;

final class Radio83033TrackInfoLoader implements StreamInfoTask.AudioLoadListener {
	private final Radio83033 owner;
	private final AudioItem item;

	Radio83033TrackInfoLoader(Radio83033 radio, AudioItem radioPlaylistItem) {
		owner = radio;
		item = radioPlaylistItem;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackInfo2) {
		owner.showStreamMetadata(item, trackInfo2);
	}

	@Override
	public final void onError(String html, int reason) {
		// Only error codes ERROR_BAD_STATUS_LINE and ERROR_NOT_STATUS_PAGE keep the html as the
		// owner's lastBadHtml; other codes are ignored.
		if (reason == StreamInfoTask.ERROR_BAD_STATUS_LINE || reason == StreamInfoTask.ERROR_NOT_STATUS_PAGE)
			owner.lastBadHtml = html;
	}
}
