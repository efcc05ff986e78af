/*
 * Handles a finished track-info lookup for one item. It removes dialog 3 and the request, copies
 * title and description from the item and artist, album and year from the result, then refreshes
 * the text and shows dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83057TrackInfoCallback
   implements TrackInfoCallback
{

   Radio83057TrackInfoCallback (Radio83057 radio, AudioItem item)
   {
      this.radio  = radio;
      this.item   = item;
   }
   @Override
   public final void onTrackInfo (TrackInfo trackInfo)
   {
      radio.removeDialog (3);
      radio.cancelTrackInfoRequest ();
      radio.trackInfoTitle = item.title;
      // A null result blanks these three fields so they do not keep values from an earlier item.
      if (trackInfo != null)
      {
         radio.trackInfoArtist  = trackInfo.artist;
         radio.trackInfoAlbum   = trackInfo.album;
         radio.trackInfoYear    = trackInfo.year;
      }
      else
      {
         radio.trackInfoArtist  = "";
         radio.trackInfoAlbum   = "";
         radio.trackInfoYear    = "";
      }
      radio.trackInfoShoutcast  = "";
      radio.trackInfoDescription  = item.description;
      radio.updateTrackInfoText ();
      radio.showingTrackInfo  = true;
      radio.stopTrackInfoTimer ();
      radio.showDialog (2);
   }
   final Radio83057 radio;
   final AudioItem item;
}
