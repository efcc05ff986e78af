/*
 * Fallback that fills the radio's track-info fields with only the item's title and description,
 * blanks the rest, and then shows dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197019ShowInfoRunnable implements Runnable {
  final Radio197019 radio;
  final AudioItem item;

  Radio197019ShowInfoRunnable(Radio197019 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.clearTrackInfo();
    radio.refreshTrackInfoState();
    // Artist, album, year and server info are set to empty strings rather than null.
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.updateTrackInfoViews();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
