package com.seltetra.radios.de.elsalvador;

/**
 * Bound to one item. A successful load shows track info for that item.
 */
final class Radio83069ItemListener implements StreamInfoTask.AudioLoadListener {
  final AudioItem item;
  final Radio83069 outer;

  Radio83069ItemListener(final Radio83069 outer, final AudioItem item) {
    super();
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onLoaded(final TrackInfo2 result) {
    this.outer.onTrackInfoReady(this.item, result);
  }

  @Override
  public final void onError(final String httpResponse, final int statusCode) {
    // Only status codes ERROR_NOT_STATUS_PAGE and ERROR_BAD_STATUS_LINE keep the response text in
    // lastBadHtml. Other failures are dropped.
    if (statusCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE || statusCode == StreamInfoTask.ERROR_BAD_STATUS_LINE) {
      this.outer.lastBadHtml = httpResponse;
    }
  }
}
