/*
 * Forwards the result of a StreamInfoTask load for one AudioItem to the owning Radio178044, and
 * stores the message from certain error codes on it.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio178044AudioLoadListener implements StreamInfoTask.AudioLoadListener
{
    final Radio178044 outer;
    final AudioItem item;
    
    Radio178044AudioLoadListener(final Radio178044 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final TrackInfo2 data) {
        this.outer.showTrackInfo(this.item, data);
    }
    
    @Override
    public final void onError(final String message, final int code) {
        // Only codes -1 and -3 store the message in lastBadHtml; any other code leaves the
        // previous value in place.
        switch (code) {
            case -1:
            case -3: {
                this.outer.lastBadHtml = message;
            }
            default: {}
        }
    }
}
