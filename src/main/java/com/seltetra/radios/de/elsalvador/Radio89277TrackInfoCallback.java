package com.seltetra.radios.de.elsalvador;

/**
 * Fills the track info fields for the item and opens dialog 2 in place of dialog 3.
 */
final class Radio89277TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio89277 radio;
  final AudioItem item;

  Radio89277TrackInfoCallback(Radio89277 paramRadio89277, AudioItem paramAudioItem)
  {
    this.radio = paramRadio89277;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.radio.removeDialog(3);
    this.radio.clearTrackInfo();
    this.radio.trackInfoTitle = this.item.title;
    // Title and description always come from the item. Artist, album and year are blanked when the
    // lookup returned nothing, so values from an earlier track don't show.
    if (paramTrackInfo != null)
    {
      this.radio.trackInfoArtist = paramTrackInfo.artist;
      this.radio.trackInfoAlbum = paramTrackInfo.album;
      this.radio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.updateTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.refreshTrackInfoState();
    this.radio.showDialog(2);
  }
}
