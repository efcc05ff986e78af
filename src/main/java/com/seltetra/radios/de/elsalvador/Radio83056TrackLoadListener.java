/*
 * Receives StreamInfoTask results for one AudioItem: a load hands the TrackInfo2 to
 * Radio83056.showTrackInfo, and some errors keep the returned HTML.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83056TrackLoadListener implements StreamInfoTask.AudioLoadListener {
   private final Radio83056 radio;
   private final AudioItem item;

   Radio83056TrackLoadListener(Radio83056 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onError(String html, int code) {
      // Only these two codes store html in lastBadHtml; any other error is ignored.
      if(code == StreamInfoTask.ERROR_BAD_STATUS_LINE || code == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
         this.radio.lastBadHtml = html;
      }
   }

   @Override
   public final void onLoaded(TrackInfo2 info) {
      this.radio.showTrackInfo(this.item, info);
   }
}
