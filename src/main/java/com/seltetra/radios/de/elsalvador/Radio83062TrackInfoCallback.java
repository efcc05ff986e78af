/*
 * Callback for a finished track info lookup on one item. It removes dialog 3, clears old info, and
 * takes the title and description from the item. Artist, album and year come from the result, or
 * are blanked when it is null. It then binds the fields, marks the info as showing and opens
 * dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83062TrackInfoCallback implements TrackInfoCallback {
  final Radio83062 radio;
  final AudioItem item;

  Radio83062TrackInfoCallback(Radio83062 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    radio.removeDialog(3);
    // Clearing first keeps fields from an earlier track from surviving.
    Radio83062.clearTrackInfo(radio);
    radio.trackInfoTitle = item.title;
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio83062.bindTrackInfo(radio);
    radio.showingTrackInfo = true;
    // Called after showingTrackInfo is set, so the visibility update runs with the flag already
    // true.
    Radio83062.updateTrackInfoVisibility(radio);
    radio.showDialog(2);
  }
}
