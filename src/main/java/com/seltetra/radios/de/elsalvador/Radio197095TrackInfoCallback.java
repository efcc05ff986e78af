/*
 * Takes a TrackInfo result for one AudioItem, removes dialog 3 and fills the Radio197095 track
 * fields. Title and description come from the item, artist, album and year come from the result,
 * and shoutcast is empty.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197095TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio197095 radio;
  final AudioItem item;
  
  Radio197095TrackInfoCallback(Radio197095 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    Radio197095.resetTrackInfo(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // When the result is null, artist, album and year become empty strings instead.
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
    Radio197095.updateTrackInfoViews(this.radio);
    this.radio.showingTrackInfo = true;
    Radio197095.prepareTrackInfoDialog(this.radio);
    this.radio.showDialog(2);
  }
}
