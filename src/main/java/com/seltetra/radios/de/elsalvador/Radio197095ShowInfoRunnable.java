/*
 * Shows dialog 2 of a Radio197095 for one AudioItem with only its title and description, while
 * artist, album, year and shoutcast are set to empty strings.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197095ShowInfoRunnable
  implements Runnable
{
  final Radio197095 radio;
  final AudioItem item;
  
  Radio197095ShowInfoRunnable(Radio197095 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // Here both static helpers run before any field is assigned.
    Radio197095.resetTrackInfo(this.radio);
    Radio197095.prepareTrackInfoDialog(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio197095.updateTrackInfoViews(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
