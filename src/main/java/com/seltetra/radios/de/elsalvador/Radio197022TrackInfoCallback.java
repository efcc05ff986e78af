/*
 * Fills the radio's track-info fields for one item from a looked-up TrackInfo and opens dialog 2.
 * Title and description come from the item; artist, album and year come from the result, or are
 * empty strings when it is null.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197022TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio197022 radio;
  final AudioItem item;
  
  Radio197022TrackInfoCallback(Radio197022 radio, AudioItem ai)
  {
    this.radio = radio;
    item = ai;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo result)
  {
    radio.removeDialog(3);
    radio.clearTrackInfo();
    
    radio.trackInfoTitle = item.title;
    if (result != null)
    {
      radio.trackInfoArtist = result.artist;
      radio.trackInfoAlbum = result.album;
      radio.trackInfoYear = result.year;
    }
    else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.updateTrackInfoViews();
    radio.showingTrackInfo = true;
    // Here the refresh follows all field writes and the flag, so any state it reads already
    // belongs to this item.
    radio.refreshTrackInfoState();
    radio.showDialog(2);
  }
}
