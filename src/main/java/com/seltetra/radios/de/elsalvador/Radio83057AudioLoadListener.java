/*
 * Listener for one stream info lookup, bound to one radio and one item. A loaded result goes to
 * the radio's showTrackInfo for that item, and two failure codes store the returned HTML on the
 * radio.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83057AudioLoadListener
   implements StreamInfoTask.AudioLoadListener
{

   Radio83057AudioLoadListener (Radio83057 radio, AudioItem item)
   {
      this.radio  = radio;
      this.item   = item;
   }
   @Override
   public final void onLoaded (TrackInfo2 trackInfo)
   {
      radio.showTrackInfo (item, trackInfo);
   }
   @Override
   public final void onError (String html, int code)
   {
      // Only codes -3 and -1 keep the returned HTML. Every other failure code is ignored.
      if ((code == StreamInfoTask.ERROR_BAD_STATUS_LINE) || (code == StreamInfoTask.ERROR_NOT_STATUS_PAGE))
      {
         radio.lastBadHtml = html;
      }
   }
   final Radio83057 radio;
   final AudioItem item;
}
