/*
 * Passes a StreamInfoTask status result for one AudioItem to Radio89277.showTrackInfo, and on a
 * failed lookup first keeps the page that was read.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio89277AudioLoadListener
  implements StreamInfoTask.AudioLoadListener
{
  final Radio89277 radio;
  final AudioItem item;

  Radio89277AudioLoadListener(Radio89277 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(TrackInfo2 trackInfo2)
  {
    this.radio.showTrackInfo(this.item, trackInfo2);
  }
  
  @Override
  public final void onError(String html, int errorCode)
  {
    // only these error codes keep the received page
    if (errorCode != -3 && errorCode != -1) {
      return;
    }
    // Never reached for -2, whose html is null, so an unreachable server leaves the last kept page
    // in place.
    this.radio.lastBadHtml = html;
  }
}
