package com.seltetra.radios.de.elsalvador;

final class Radio197094AudioLoadListener implements StreamInfoTask.AudioLoadListener {
    final Radio197094 this$0;
    final AudioItem val$item;

    Radio197094AudioLoadListener(Radio197094 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onLoaded(TrackInfo2 requestParams) {
        this.this$0.showTrackInfo(this.val$item, requestParams);
    }

    @Override
    public final void onError(String error, int resultCode) {
        // Only result codes -3 and -1 keep the error text in lastBadHtml; any other error is
        // ignored.
        if ((resultCode == -3) || (resultCode == -1)) {
            this.this$0.lastBadHtml = error;
        }
    }
}
