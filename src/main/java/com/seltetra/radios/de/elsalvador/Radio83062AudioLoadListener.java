package com.seltetra.radios.de.elsalvador;

/**
 * The listener is tied to one AudioItem, so results are shown for that item even if playback has
 * moved on.
 */
final class Radio83062AudioLoadListener implements StreamInfoTask.AudioLoadListener {
  final Radio83062 this$0;
  final AudioItem val$curr;

  Radio83062AudioLoadListener(Radio83062 radio, AudioItem item) {
    this$0 = radio;
    val$curr = item;
  }

  @Override
  public final void onLoaded(TrackInfo2 trackInfo) {
    this$0.showTrackInfo(val$curr, trackInfo);
  }

  // Keeps the received text for the error codes ERROR_BAD_STATUS_LINE and ERROR_NOT_STATUS_PAGE
  @Override
  public final void onError(String htmlEncoded, int errorCode) {
    // Any other code leaves lastBadHtml unchanged.
    switch (errorCode) {
      case StreamInfoTask.ERROR_BAD_STATUS_LINE:
        this$0.lastBadHtml = htmlEncoded;
        break;
      case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
        this$0.lastBadHtml = htmlEncoded;
        break;

      default:
        break;
    }
  }
}
