package com.seltetra.radios.de.elsalvador;

final class Radio89272AudioLoadListener implements StreamInfoTask.AudioLoadListener {
	private final Radio89272 radio;
	private final AudioItem item;
	
	Radio89272AudioLoadListener(final Radio89272 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(final TrackInfo2 streamInfo) {
		radio.showTrackInfo(this.item, streamInfo);
	}

	@Override
	public final void onError(String s, int n) {
		// Only codes ERROR_BAD_STATUS_LINE and ERROR_NOT_STATUS_PAGE keep the message as
		// lastBadHtml. Every other code is ignored.
		switch (n) {
		case StreamInfoTask.ERROR_BAD_STATUS_LINE:
		case StreamInfoTask.ERROR_NOT_STATUS_PAGE: {
			radio.lastBadHtml = s;
			break;
		}
		}
	}
}
