/*
 * Passes a stream lookup result for one item to Radio197028.showTrackInfo. An error with status -3
 * or -1 stores the response in lastBad7Html, and other statuses are ignored.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197028AudioLoadListener implements StreamInfoTask.AudioLoadListener {
	
	final Radio197028 radio;
	final AudioItem item;
	
	Radio197028AudioLoadListener(Radio197028 radio_, AudioItem item_) {
		radio = radio_;
		item = item_;
	}
	
	@Override
    public final void onLoaded(TrackInfo2 trackInfo2) {
		radio.showTrackInfo(item, trackInfo2);	    			
	}
	
	@Override
	public final void onError(String htmlResponse, int statusCode) {
		if (statusCode == -3 || statusCode == -1) {
			// Store the response received for later retrieval.
			radio.lastBad7Html = htmlResponse;
		}
    }

}
