package com.seltetra.radios.de.elsalvador;

final class Radio83062TrackInfoCallback implements TrackInfoCallback {
  final Radio83062 this$0;
  final AudioItem val$curr;

  Radio83062TrackInfoCallback(Radio83062 radio, AudioItem item) {
    this$0 = radio;
    val$curr = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this$0.removeDialog(3);
    // Clearing first keeps fields from an earlier track from surviving.
    Radio83062.clearTrackInfo(this$0);
    this$0.trackInfoTitle = val$curr.title;
    if (trackInfo != null) {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$curr.description;
    Radio83062.bindTrackInfo(this$0);
    this$0.showingTrackInfo = true;
    Radio83062.updateTrackInfoVisibility(this$0);
    this$0.showDialog(2);
  }
}
