package com.seltetra.radios.de.elsalvador;

/**
 * Passes track info for the item it was built with to the radio.
 */
final class Radio89277AudioLoadListener
  implements StreamInfoTask.AudioLoadListener
{
  final Radio89277 radio;
  final AudioItem item;

  Radio89277AudioLoadListener(Radio89277 paramRadio89277, AudioItem paramAudioItem)
  {
    this.radio = paramRadio89277;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onLoaded(TrackInfo2 paramTrackInfo2)
  {
    this.radio.showTrackInfo(this.item, paramTrackInfo2);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // only these error codes keep the received page
    if (paramInt != -3 && paramInt != -1) {
      return;
    }
    // Replaces any earlier stored page.
    this.radio.lastBadHtml = paramString;
  }
}
