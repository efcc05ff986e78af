/*
 * Fills the activity's track info fields once a tag lookup for item finishes, then opens dialog 2.
 * Title and description always come from item. Artist, album and year come from the returned info,
 * and the shoutcast text is always cleared.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio89269TrackInfoCallback implements TrackInfoCallback {
   final Radio89269 activity;
   final AudioItem item;

   Radio89269TrackInfoCallback(Radio89269 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown.
      this.activity.removeDialog(3);
      this.activity.clearTrackInfoState();
      this.activity.trackInfoTitle = this.item.title;
      // A null info blanks artist, album and year, so values from an earlier track do not remain
      // in the dialog.
      if (info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.refreshTrackInfoViews();
      this.activity.showingTrackInfo = true;
      // Here the dialog is prepared after the fields are filled.
      this.activity.prepareTrackInfoDialog();
      this.activity.showDialog(2);
   }
}
