package com.seltetra.radios.de.elsalvador;

final class Radio83067_TrackInfoCallback implements TrackInfoCallback {
	final Radio83067 this$0;
	final AudioItem val$item;

	Radio83067_TrackInfoCallback(final Radio83067 this$0,
	                              final AudioItem item) {
		super();
		this.this$0 = this$0;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfo();
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null trackInfo leaves artist, album and year as empty strings rather than null before
		// the views are bound.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.bindTrackInfoViews();
		// Set before showDialog(2) is called, so the flag is already true when the dialog is
		// built.
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfoDialog();
		this.this$0.showDialog(2);
	}
}
