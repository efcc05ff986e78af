/*
 * Shows dialog 2 for an item using only the item's own title and description. It does not use any
 * looked-up artist, album or year.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83057ShowInfoRunnable
   implements Runnable
{

   Radio83057ShowInfoRunnable (Radio83057 radio, AudioItem item)
   {
      this.radio  = radio;
      this.item   = item;
   }
   @Override
   public final void run ()
   {
      radio.removeDialog (3);
      radio.cancelTrackInfoRequest ();
      radio.stopTrackInfoTimer ();
      radio.trackInfoTitle = item.title;
      // Without a lookup result, these four fields are blanked.
      radio.trackInfoArtist  = "";
      radio.trackInfoAlbum   = "";
      radio.trackInfoYear    = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      // Runs only after all six fields are assigned, then dialog 2 is shown.
      radio.updateTrackInfoText ();
      radio.showingTrackInfo  = true;
      radio.showDialog (2);
   }
   final Radio83057 radio;
   final AudioItem item;
}
