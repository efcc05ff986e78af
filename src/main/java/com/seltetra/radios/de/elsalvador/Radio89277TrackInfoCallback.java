/*
 * Takes a file's tags from AssetInfoTask or RemoteInfoTask on the main thread, closes dialog 3,
 * and shows the tags with the AudioItem's title and description in dialog 2 of a Radio89277
 * screen.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio89277TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio89277 radio;
  final AudioItem item;

  Radio89277TrackInfoCallback(Radio89277 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    this.radio.clearTrackInfo();
    this.radio.trackInfoTitle = this.item.title;
    // A null result means the file has no tags or could not be read; artist, album and year are
    // then set to empty strings.
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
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
