/*
 * Runnable that removes dialog 3 and shows dialog 2 on the Radio83069 it holds. Before filling the
 * track info fields, it clears track info and saves player state through static Radio83069
 * helpers; title and description come from the item, and artist, album, year and shoutcast are set
 * empty. It then refreshes the views and sets showingTrackInfo.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83069ShowInfoRunnable implements Runnable {
  final AudioItem item;
  final Radio83069 outer;

  Radio83069ShowInfoRunnable(final Radio83069 outer, final AudioItem item) {
    super();
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Radio83069.clearTrackInfo(outer);
    Radio83069.savePlayerState(outer);
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Radio83069.updateTrackInfoViews(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
