/*
 * StreamInfoTask listener that passes a loaded TrackInfo2 and its item to the radio's
 * showTrackInfo. onError keeps the returned html in mLastBadHtml only for the two status-page
 * codes.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83043AudioLoadListener implements StreamInfoTask.AudioLoadListener {


    final Radio83043 radio;

    final AudioItem item;

    Radio83043AudioLoadListener(Radio83043 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 info) {
    	radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int code) {
        switch (code) {
        case StreamInfoTask.ERROR_BAD_STATUS_LINE:
            // fall through
        case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
            radio.mLastBadHtml = html;
            break;
        // Every other code changes nothing.
        default:
        	
        	break;
        }
    }
}
