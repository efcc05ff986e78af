package com.seltetra.radios.de.elsalvador;

final class Radio83067_AudioLoadListener implements StreamInfoTask.AudioLoadListener {
	final Radio83067 radio;
	final AudioItem item;

	Radio83067_AudioLoadListener(final Radio83067 radio,
	                              final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(final TrackInfo2 result) {
		this.radio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(final String html, final int code) {
		// Codes ERROR_BAD_STATUS_LINE and ERROR_NOT_STATUS_PAGE keep the returned HTML in
		// lastBadHtml. Any other code is ignored.
		switch (code) {
			case StreamInfoTask.ERROR_BAD_STATUS_LINE:
			case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
				this.radio.lastBadHtml = html;
		}
	}
}
