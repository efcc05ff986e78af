/*
 * Relays the outcome of a stream info load for one item back to its Radio135464 owner: loaded info
 * goes to showTrackInfo together with that item, and some errors leave the returned html in the
 * owner's lastBadHtml.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio135464AudioLoadListener implements StreamInfoTask.AudioLoadListener {
	
	final Radio135464 owner;
	
	final AudioItem item;
	
	Radio135464AudioLoadListener(Radio135464 radio, AudioItem audioItem){
		super();
		owner = radio;
		item = audioItem;
	}
	
	@Override
	public final void onLoaded(TrackInfo2 info) {
		// The item stored at construction is passed along, so the shown info belongs to the item
		// this listener was made for.
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int reason) {
		// Only reasons -3 and -1 keep the html in owner.lastBadHtml. All other reasons are
		// ignored.
		switch(reason){
			case -4:
				{
					break;
				}
			case -3:
				{
					owner.lastBadHtml = html;
					break;
				}
			case -2:
				{
					break;
				}
			case -1:
				{
					owner.lastBadHtml = html;
					break;
				}
			default:
				{
					break;
				}
		}
		
	}
}
