/*
 * Forwards a StreamInfoTask result for one AudioItem to its Radio197095, where loaded track info
 * goes to showTrackInfo.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197095AudioLoadListener
  implements StreamInfoTask.AudioLoadListener
{
  final Radio197095 radio;
  final AudioItem item;
  
  Radio197095AudioLoadListener(Radio197095 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onError(String html, int errorCode)
  {
    // Any code other than -3 or -1 returns early and leaves lastBadHtml unchanged.
    if ((errorCode != -3) && (errorCode != -1)) {
      return;
    }
    this.radio.lastBadHtml = html;
  }
  
  @Override
  public final void onLoaded(TrackInfo2 trackInfo)
  {
    this.radio.showTrackInfo(this.item, trackInfo);
  }
}
