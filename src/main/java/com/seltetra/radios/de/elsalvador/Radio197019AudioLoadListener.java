/*
 * Passes one item's stream info lookup result to a Radio197019 screen: loaded info goes to
 * showTrackInfo, and only error codes -3 and -1 store the returned text in lastBadHtml, while
 * other codes are ignored.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197019AudioLoadListener implements StreamInfoTask.AudioLoadListener {
  final Radio197019 radio;
  final AudioItem item;

  Radio197019AudioLoadListener(Radio197019 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(TrackInfo2 trackInfo2) {
    radio.showTrackInfo(item, trackInfo2);
  }
  
  @Override
  public final void onError(String html, int errorCode) {
    if ((errorCode != -3) && (errorCode != -1))
      return;
    radio.lastBadHtml = html;
  }
}
