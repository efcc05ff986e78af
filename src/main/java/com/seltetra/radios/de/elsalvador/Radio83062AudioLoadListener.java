/*
 * Receives the StreamInfoTask outcome for one item. On success it passes the item and result to
 * radio.showTrackInfo; on error it only stores the received text.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83062AudioLoadListener implements StreamInfoTask.AudioLoadListener {
  final Radio83062 radio;
  final AudioItem item;

  Radio83062AudioLoadListener(Radio83062 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackInfo2 trackInfo) {
    radio.showTrackInfo(item, trackInfo);
  }

  // Keeps the received text for the error codes ERROR_BAD_STATUS_LINE and ERROR_NOT_STATUS_PAGE
  @Override
  public final void onError(String htmlEncoded, int errorCode) {
    switch (errorCode) {
      case StreamInfoTask.ERROR_BAD_STATUS_LINE:
        radio.lastBadHtml = htmlEncoded;
        break;
      case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
        radio.lastBadHtml = htmlEncoded;
        break;

      // Any other code leaves lastBadHtml as it was, possibly holding text from an earlier
      // failure.
      default:
        break;
    }
  }
}
