/*
 * Callback that removes dialog 3, clears the track info on Radio83069, then fills title and
 * description from the item. Artist, album and year come from trackInfo, or are empty strings when
 * it is null, and shoutcast is always empty. It then refreshes the views, sets showingTrackInfo,
 * saves player state once the fields are filled, and shows dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83069TrackInfoCallback implements TrackInfoCallback {
  final AudioItem item;
  final Radio83069 outer;

  Radio83069TrackInfoCallback(final Radio83069 outer, final AudioItem item) {
    super();
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    outer.removeDialog(3);
    Radio83069.clearTrackInfo(outer);
    outer.trackInfoTitle = item.title;
    if (trackInfo != null) {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Radio83069.updateTrackInfoViews(outer);
    outer.showingTrackInfo = true;
    Radio83069.savePlayerState(outer);
    outer.showDialog(2);
  }
}
