package com.seltetra.radios.de.elsalvador;

final class Radio83062ShowInfoRunnable
  implements Runnable
{
  final Radio83062 this$0;
  final AudioItem val$curr;

  Radio83062ShowInfoRunnable(Radio83062 radio, AudioItem item)
  {
    this$0 = radio;
    val$curr = item;
  }

  /**
   * This shows dialog 2 with only the item's title and description. Visibility is updated before
   * the fields are set.
   */
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Radio83062.clearTrackInfo(this$0);
    Radio83062.updateTrackInfoVisibility(this$0);
    this$0.trackInfoTitle = val$curr.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$curr.description;
    Radio83062.bindTrackInfo(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
