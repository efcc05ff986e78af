/*
 * Shows the info dialog for one item using only its title and description, with artist, album,
 * year and shoutcast set to empty strings.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197022ShowInfoRunnable
  implements Runnable
{
  final Radio197022 radio;
  final AudioItem item;
  
  Radio197022ShowInfoRunnable(Radio197022 radio, AudioItem ai)
  {
    this.radio = radio;
    item = ai;
  }
  
  @Override
  public final void run()
  {
    // Dialog 3 is removed before dialog 2 is shown, the same order the track-info callback uses.
    radio.removeDialog(3);
    // Unlike the callback path, refreshTrackInfoState runs here before the fields are set.
    radio.clearTrackInfo();
    radio.refreshTrackInfoState();
    
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    // Views are refreshed only after all six fields are assigned, and the flag is raised just
    // before dialog 2 opens.
    radio.updateTrackInfoViews();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
