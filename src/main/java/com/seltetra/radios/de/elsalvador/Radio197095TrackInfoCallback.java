package com.seltetra.radios.de.elsalvador;

final class Radio197095TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio197095 this$0;
  final AudioItem val$item;
  
  Radio197095TrackInfoCallback(Radio197095 paramRadio197095, AudioItem paramAudioItem)
  {
    this.this$0 = paramRadio197095;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Title and description always come from the item; only artist, album and year depend on the
    // track info.
    this.this$0.removeDialog(3);
    Radio197095.resetTrackInfo(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    // Views are updated before the dialog is prepared and shown.
    Radio197095.updateTrackInfoViews(this.this$0);
    this.this$0.showingTrackInfo = true;
    Radio197095.prepareTrackInfoDialog(this.this$0);
    this.this$0.showDialog(2);
  }
}
