package com.seltetra.radios.de.elsalvador;

final class Radio197095AudioLoadListener
  implements StreamInfoTask.AudioLoadListener
{
  final Radio197095 this$0;
  final AudioItem val$item;
  
  Radio197095AudioLoadListener(Radio197095 paramRadio197095, AudioItem paramAudioItem)
  {
    this.this$0 = paramRadio197095;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 record the returned text; other codes are ignored.
    if ((paramInt != -3) && (paramInt != -1)) {
      return;
    }
    this.this$0.lastBadHtml = paramString;
  }
  
  @Override
  public final void onLoaded(TrackInfo2 paramTrackInfo2)
  {
    // The item captured at creation is shown, not whichever item is current when the result
    // arrives.
    this.this$0.showTrackInfo(this.val$item, paramTrackInfo2);
  }
}
