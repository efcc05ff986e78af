package com.seltetra.radios.de.elsalvador;

final class Radio197019$16 implements TrackInfoCallback {
  final Radio197019 this$0;
  final AudioItem item;

  Radio197019$16(Radio197019 this$0, AudioItem paramAudioItem) {
    this.this$0 = this$0;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo paramTrackInfo) {
    // The progress dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    Radio197019.access$5200(this$0);
    this$0.trackInfoTitle = item.title;
    if (paramTrackInfo != null) {
      this$0.trackInfoArtist = paramTrackInfo.artist;
      this$0.trackInfoAlbum = paramTrackInfo.album;
      this$0.trackInfoYear = paramTrackInfo.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    Radio197019.access$5000(this$0);
    this$0.showingTrackInfo = true;
    Radio197019.access$5400(this$0);
    this$0.showDialog(2);
  }
}
