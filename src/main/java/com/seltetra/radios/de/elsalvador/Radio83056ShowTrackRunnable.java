/*
 * Runnable that fills the track-info fields of a Radio83056 from an AudioItem alone and swaps
 * dialog 3 for dialog 2; Radio83056TrackInfoCallback runs the same sequence with looked-up artist,
 * album and year.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83056ShowTrackRunnable implements Runnable {
   private final Radio83056 radio;
   private final AudioItem item;

   Radio83056ShowTrackRunnable(Radio83056 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      this.radio.clearTrackInfo();
      this.radio.refreshTrackInfoState();
      this.radio.trackInfoTitle = this.item.title;
      // Only the item's own title and description are known here, so the other fields are blanked
      // after clearTrackInfo.
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.updateTrackInfoViews();
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
