/*
 * Fills the activity's track info fields from the item alone, title and description with the tag
 * and server fields blanked, after removing dialog 3, then shows dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio89269ShowInfoRunnable implements Runnable {
   final Radio89269 activity;
   final AudioItem item;

   Radio89269ShowInfoRunnable(Radio89269 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.clearTrackInfoState();
      this.activity.prepareTrackInfoDialog();
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.refreshTrackInfoViews();
      // Raised before showDialog(2), since Android calls onPrepareDialog from within that call.
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
