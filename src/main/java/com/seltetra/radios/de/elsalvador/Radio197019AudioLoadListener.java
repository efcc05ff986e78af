package com.seltetra.radios.de.elsalvador;

final class Radio197019AudioLoadListener implements StreamInfoTask.AudioLoadListener {
  final Radio197019 this$0;
  final AudioItem item;

  Radio197019AudioLoadListener(Radio197019 this$0, AudioItem paramAudioItem) {
    this.this$0 = this$0;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onLoaded(TrackInfo2 paramTrackInfo2) {
    this$0.showTrackInfo(item, paramTrackInfo2);
  }
  
  @Override
  public final void onError(String paramString, int paramInt) {
    // Only codes -3 and -1 record the response text. Any other error code is ignored.
    if ((paramInt != -3) && (paramInt != -1))
      return;
    this$0.lastBadHtml_S = paramString;
  }
}
