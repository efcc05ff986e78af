package com.seltetra.radios.de.elsalvador;

final class Radio197094TrackInfoCallback implements TrackInfoCallback {
    final Radio197094 this$0;
    final AudioItem val$item;

    Radio197094TrackInfoCallback(Radio197094 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfoResult) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();

        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still shows the dialog, with artist, album and year empty. Title and
        // description always come from the item.
        if (trackInfoResult != null) {
            this.this$0.trackInfoArtist = trackInfoResult.artist;
            this.this$0.trackInfoAlbum = trackInfoResult.album;
            this.this$0.trackInfoYear = trackInfoResult.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshTrackInfoState();
        this.this$0.showDialog(2);
    }
}
