/*
 * Shows an AudioItem's own title and description in dialog 2 of a Radio89277 screen without any
 * tag lookup, leaving artist, album, year and shoutcast blank.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio89277ShowInfoRunnable
  implements Runnable
{
  final Radio89277 radio;
  final AudioItem item;

  Radio89277ShowInfoRunnable(Radio89277 radio, AudioItem item)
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
    // These fields are filled before updateTrackInfoViews and showDialog(2) run, but after
    // refreshTrackInfoState.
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
