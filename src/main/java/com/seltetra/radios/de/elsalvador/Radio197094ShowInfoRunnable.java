package com.seltetra.radios.de.elsalvador;

final class Radio197094ShowInfoRunnable implements Runnable {
    final Radio197094 this$0;
    final AudioItem val$item;

    Radio197094ShowInfoRunnable(Radio197094 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.refreshTrackInfoState();

        // Fallback with no lookup result: dialog 2 shows only the item's title and description,
        // and every other field is cleared.
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
