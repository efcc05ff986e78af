/*
 * Forwards a stream info result for one item to the activity's showTrackInfo; on error it may keep
 * the returned HTML in lastBadHtml.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio89271AudioLoadListener implements StreamInfoTask.AudioLoadListener {
  final Radio89271 radio;

  final AudioItem item;

  Radio89271AudioLoadListener(Radio89271 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackInfo2 trackInfo) {
    radio.showTrackInfo(item, trackInfo);
  }

  @Override
  public final void onError(String html, int errorCode) {
    // Only error codes ERROR_BAD_STATUS_LINE and ERROR_NOT_STATUS_PAGE keep the returned HTML in
    // lastBadHtml.
    switch (errorCode) {
    // Falls through: both case labels share the one assignment.
    case StreamInfoTask.ERROR_BAD_STATUS_LINE:
    case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
      radio.lastBadHtml = html;
      break;
    }
  }
}
