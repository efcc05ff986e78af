/*
 * Fills the Radio83056 track-info fields from a TrackInfo result plus the AudioItem's title and
 * description, then refreshes views and state and swaps dialog 3 for dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83056TrackInfoCallback implements TrackInfoCallback {
   private final Radio83056 radio;
   private final AudioItem item;

   Radio83056TrackInfoCallback(Radio83056 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.radio.removeDialog(3);
      this.radio.clearTrackInfo();
      this.radio.trackInfoTitle = this.item.title;
      // A null result still opens dialog 2, with artist, album and year left blank.
      if(info != null) {
         this.radio.trackInfoArtist = info.artist;
         this.radio.trackInfoAlbum = info.album;
         this.radio.trackInfoYear = info.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.updateTrackInfoViews();
      this.radio.showingTrackInfo = true;
      // Unlike Radio83056ShowTrackRunnable, state is refreshed after the fields and flag are set.
      this.radio.refreshTrackInfoState();
      this.radio.showDialog(2);
   }
}
