/*
 * Fills the radio's track-info fields for one item from a tag lookup result, then shows dialog 2.
 * Title and description come from the item whatever the result.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197019TrackInfoCallback implements TrackInfoCallback {
  final Radio197019 radio;
  final AudioItem item;

  Radio197019TrackInfoCallback(Radio197019 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // The progress dialog 3 is removed before dialog 2 is shown.
    radio.removeDialog(3);
    radio.clearTrackInfo();
    radio.trackInfoTitle = item.title;
    // Only a null result counts as no info. A non-null result's artist, album and year are copied
    // as they are, even when empty.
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
    radio.updateTrackInfoViews();
    radio.showingTrackInfo = true;
    radio.refreshTrackInfoState();
    radio.showDialog(2);
  }
}
