package com.seltetra.radios.de.elsalvador;

final class Radio197019TrackInfoCallback implements TrackInfoCallback {
  final Radio197019 this$0;
  final AudioItem item;

  Radio197019TrackInfoCallback(Radio197019 this$0, AudioItem paramAudioItem) {
    this.this$0 = this$0;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    // The progress dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    this$0.trackInfoTitle_S = item.title;
    if (paramTrackInfo != null) {
      this$0.trackInfoArtist_S = paramTrackInfo.artist;
      this$0.trackInfoAlbum_S = paramTrackInfo.album;
      this$0.trackInfoYear_S = paramTrackInfo.year;
    } else {
      this$0.trackInfoArtist_S = "";
      this$0.trackInfoAlbum_S = "";
      this$0.trackInfoYear_S = "";
    }
    this$0.trackInfoShoutcast_S = "";
    this$0.trackInfoDescription_S = item.description;
    this$0.updateTrackInfoViews();
    this$0.showingTrackInfo_S = true;
    this$0.refreshTrackInfoState();
    this$0.showDialog(2);
  }
}
