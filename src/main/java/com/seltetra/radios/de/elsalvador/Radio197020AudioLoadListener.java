package com.seltetra.radios.de.elsalvador;

/**
 * Forwards track info for the captured item to Radio197020. Error codes -1 and -3 keep the message
 * text in lastBadHtml.
 */
final class Radio197020AudioLoadListener implements StreamInfoTask.AudioLoadListener {

  final Radio197020 this$0;
  final AudioItem val$item;

  @Override
  public final void onLoaded(TrackInfo2 trackinfo2)
  {
      this$0.showTrackInfo(val$item, trackinfo2);
  }

  @Override
  public final void onError(String s, int i)
  {
      // Only codes -1 and -3 are recorded. Every other code is dropped silently.
      switch (i) {
          case -3:
          case -1:
              this$0.lastBadHtml = s;
              break;
          default:
              // nothing
              break;
      }
  }

    Radio197020AudioLoadListener(final Radio197020 radio197020this, final AudioItem item) {
        super();
        this.this$0 = radio197020this;
        this.val$item = item;
    }
}
