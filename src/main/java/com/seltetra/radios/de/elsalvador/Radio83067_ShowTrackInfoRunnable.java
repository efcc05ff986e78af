package com.seltetra.radios.de.elsalvador;

final class Radio83067_ShowTrackInfoRunnable implements Runnable {
	final Radio83067 this$0;
	final AudioItem val$item;

	Radio83067_ShowTrackInfoRunnable(final Radio83067 this$0,
	                                  final AudioItem item) {
		super();
		this.this$0 = this$0;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfo();
		// Unlike the callback, this calls prepareTrackInfoDialog before the fields are filled.
		// Only the item's title and description are shown, and the other fields are blank.
		this.this$0.prepareTrackInfoDialog();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.bindTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
