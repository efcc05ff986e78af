package com.seltetra.radios.de.elsalvador;

/** 侦听器回调 */
final class Radio83036TrackInfoLoadListener implements StreamInfoTask.AudioLoadListener {

	final Radio83036 activity;

	final AudioItem item;

	Radio83036TrackInfoLoadListener(Radio83036 radio, AudioItem audioitem) {

		activity = radio;

		item = audioitem;

	}


	@Override
	public final void onLoaded(TrackInfo2 trackInfo) {

		activity.showTrackInfo(item, trackInfo);

	}

	@Override
	public final void onError(String text, int code) {

		// Only codes ERROR_BAD_STATUS_LINE and ERROR_NOT_STATUS_PAGE keep the error text, in
		// lastBadHtml; all other codes are ignored.
		switch (code) {

		case StreamInfoTask.ERROR_BAD_STATUS_LINE: 
		case StreamInfoTask.ERROR_NOT_STATUS_PAGE: 
			activity.lastBadHtml = text;
			break;

		case -6: 
		case -5: 
		case -4: 
		default:
			break;

		}

	}

}
