/*
 * Hands a stream info lookup's outcome to Radio197026 with the item fixed at construction; only
 * error codes -1 and -3 store the detail text in lastErrorHtml.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197026AudioLoadListener implements StreamInfoTask.AudioLoadListener {

    final Radio197026 owner;

    final AudioItem item;

    Radio197026AudioLoadListener(Radio197026 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
	public final void onError(String detail, int error) {
        if (error == -1 || error == -3) {
            owner.lastErrorHtml = detail;
        }
    }

    @Override
	public final void onLoaded(TrackInfo2 trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }
}
