package com.seltetra.radios.de.elsalvador;

final class Radio197019$17 implements Runnable {
  final Radio197019 this$0;
  final AudioItem item;

  Radio197019$17(Radio197019 this$0, AudioItem paramAudioItem) {
    this.this$0 = this$0;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    Radio197019.access$5200(this$0);
    Radio197019.access$5400(this$0);
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    Radio197019.access$5000(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
