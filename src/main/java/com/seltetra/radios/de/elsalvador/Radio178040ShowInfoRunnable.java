/*
 * A Runnable that fills Radio178040's track info fields from the item alone: it removes dialog 3,
 * calls clearTrackInfo and refreshTrackInfoState, takes title and description from the item,
 * blanks artist, album, year and server text, sets showingTrackInfo and only then shows dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio178040ShowInfoRunnable implements Runnable
{
   final Radio178040 radio;
   final AudioItem item;

   Radio178040ShowInfoRunnable(Radio178040 radio, AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run()
   {
      this.radio.removeDialog(3);
      this.radio.clearTrackInfo();
      this.radio.refreshTrackInfoState();
      this.radio.trackInfoTitle = this.item.title;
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
