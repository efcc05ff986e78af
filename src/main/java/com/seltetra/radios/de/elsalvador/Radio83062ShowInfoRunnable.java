/*
 * Shows dialog 2 for an item using only its title and description, after removing dialog 3 and
 * resetting track-info state through static Radio83062 helpers.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83062ShowInfoRunnable
  implements Runnable
{
  final Radio83062 radio;
  final AudioItem item;

  Radio83062ShowInfoRunnable(Radio83062 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Radio83062.clearTrackInfo(radio);
    Radio83062.updateTrackInfoVisibility(radio);
    radio.trackInfoTitle = item.title;
    // No lookup result is used here, so these fields are blanked.
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio83062.bindTrackInfo(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
