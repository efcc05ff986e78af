package com.seltetra.radios.de.elsalvador;

final class Radio89269AudioLoadListener implements StreamInfoTask.AudioLoadListener {
   final Radio89269 activity;
   final AudioItem item;

   Radio89269AudioLoadListener(Radio89269 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onLoaded(TrackInfo2 info) {
      this.activity.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String html, int code) {
      // Only codes ERROR_BAD_STATUS_LINE and ERROR_NOT_STATUS_PAGE keep the returned HTML on the
      // activity; other error codes are ignored.
      if (code == StreamInfoTask.ERROR_BAD_STATUS_LINE || code == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
         this.activity.lastBadHtml = html;
      }

   }
}
