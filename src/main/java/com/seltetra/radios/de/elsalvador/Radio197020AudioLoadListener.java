/*
 * Passes the outcome of a stream info lookup for one AudioItem back to the owning Radio197020,
 * which receives both the item and the result.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197020AudioLoadListener implements StreamInfoTask.AudioLoadListener {

  final Radio197020 outer;
  final AudioItem item;

  @Override
  public final void onLoaded(TrackInfo2 trackInfo2)
  {
      outer.showTrackInfo(item, trackInfo2);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
      // Codes -3 and -1 keep the html in outer.lastBadHtml; any other code changes nothing.
      switch (errorCode) {
          case -3:
          case -1:
              outer.lastBadHtml = html;
              break;
          default:
              // nothing
              break;
      }
  }

    Radio197020AudioLoadListener(final Radio197020 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }
}
