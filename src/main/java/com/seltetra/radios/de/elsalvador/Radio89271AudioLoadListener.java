package com.seltetra.radios.de.elsalvador;

/**
 * Listener for a stream info request made for item.
 */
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
    // Only error codes -3 and -1 keep the returned HTML in lastBadHtml.
    switch (errorCode) {
    case -3:
    case -1:
      radio.lastBadHtml = html;
      break;
    }
  }
}
