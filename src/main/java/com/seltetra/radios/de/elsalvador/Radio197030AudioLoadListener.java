/*
 * Passes a stream-info result for one audio item to Radio197030: loaded info goes to
 * showTrackInfo, and error codes -3 and -1 store the returned html in lastBadHtml; other codes are
 * ignored.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197030AudioLoadListener implements StreamInfoTask.AudioLoadListener {
	final Radio197030 radio;
	final AudioItem item;
	
	Radio197030AudioLoadListener(final Radio197030 radio, final AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == -3) {
			radio.lastBadHtml = html;
		} else if (errorCode == -1) {
			radio.lastBadHtml = html;
		}
	}

}
