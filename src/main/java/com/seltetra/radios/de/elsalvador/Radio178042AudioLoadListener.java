/*
 * Forwards a stream info lookup for one item to Radio178042: loaded info goes to showTrackInfo
 * with that item, and on failure the activity's lastBadHtml may receive the HTML that came back.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio178042AudioLoadListener implements StreamInfoTask.AudioLoadListener {
    final Radio178042 radio;
    final AudioItem item;
    
    Radio178042AudioLoadListener(Radio178042 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

    @Override
    public final void onLoaded(TrackInfo2 trackInfo2) {
		radio.showTrackInfo(item, trackInfo2);
	}

	@Override
	public final void onError(String html, int errno) {
        // Only error codes -3 and -1 keep the received HTML
        if (errno != -3 && errno != -1)
            return;
        radio.lastBadHtml = html;
	} // End method onError
}
