/*
 * Routes a stream-info load result for one captured item back to the radio, passing loaded track
 * info to showTrackInfo.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197022AudioLoadListener
  implements StreamInfoTask.AudioLoadListener
{
  final Radio197022 radio;
  final AudioItem item;
  
  Radio197022AudioLoadListener(Radio197022 radio, AudioItem ai)
  {
    this.radio = radio;
    item = ai;
  }
  
  @Override
  public final void onLoaded(TrackInfo2 trackInfo)
  {
    radio.showTrackInfo(item, trackInfo);
  }
  
  @Override
  public final void onError(String response, int status)
  {
    switch (status)
    {
    // Statuses -1 and -3 store the response text in lastBadHtml; -2 and any other status are
    // ignored.
    case -1: 
    case -3: 
      radio.lastBadHtml = response;
      return;
    case -2: 
      return;
    }
  }
}
