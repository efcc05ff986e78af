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
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 keep the text s as the owner's lastBadHtml; other codes are
		// ignored.
		if (i == -3 || i == -1)
			owner.lastBadHtml = s;
	}
}
