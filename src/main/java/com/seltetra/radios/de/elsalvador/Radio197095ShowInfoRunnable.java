package com.seltetra.radios.de.elsalvador;

final class Radio197095ShowInfoRunnable
  implements Runnable
{
  final Radio197095 this$0;
  final AudioItem val$item;
  
  Radio197095ShowInfoRunnable(Radio197095 paramRadio197095, AudioItem paramAudioItem)
  {
    this.this$0 = paramRadio197095;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    // Same display as the track-info callback but with no lookup data. Here prepareTrackInfoDialog
    // runs before the fields are set, not after the views are updated.
    this.this$0.removeDialog(3);
    Radio197095.resetTrackInfo(this.this$0);
    Radio197095.prepareTrackInfoDialog(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Radio197095.updateTrackInfoViews(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
