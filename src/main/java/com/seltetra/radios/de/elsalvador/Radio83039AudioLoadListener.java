/*
 * StreamInfoTask listener for one item. A loaded TrackInfo2 is passed with the item to the radio's
 * showTrackInfo, and an error only ever changes the radio's lastBadHtml.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83039AudioLoadListener implements StreamInfoTask.AudioLoadListener {

	final AudioItem item;
	final Radio83039 radio;

	Radio83039AudioLoadListener(Radio83039 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item  = item;
	}//init

	@Override
	public final void onLoaded(TrackInfo2 info) {
		
		radio.showTrackInfo(item, info);
		
	}//onLoaded

	@Override
	public final void onError(String errorMessage, int errorCode) {
		
		//---Keep the error text only for ERROR_BAD_STATUS_LINE and ERROR_NOT_STATUS_PAGE
		if((errorCode == StreamInfoTask.ERROR_BAD_STATUS_LINE) || (errorCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE))
		{
			// A null message also replaces any earlier stored value.
			radio.lastBadHtml = errorMessage;
		}
		
	}//onError

}
