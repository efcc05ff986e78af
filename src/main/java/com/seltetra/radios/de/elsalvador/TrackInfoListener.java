package com.seltetra.radios.de.elsalvador;

final class TrackInfoListener implements StreamInfoTask.AudioLoadListener {
	
	// Members
	final Radio135465 radio;
	final AudioItem item;	
	
	// Constructors
	TrackInfoListener(Radio135465 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 info) {
		radio.onTrackInfoLoaded(item, info);
	}

	@Override
	public final void onError(String html, int error) {
		// Only a bad status line and a page that is not a status page keep the HTML in
		// lastBadHtml; any other error is ignored.
		switch (error) {
		case StreamInfoTask.ERROR_BAD_STATUS_LINE:
		case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
			radio.lastBadHtml = html;
			break;
		}
	}
}
