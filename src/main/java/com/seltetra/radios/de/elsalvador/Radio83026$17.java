package com.seltetra.radios.de.elsalvador;

/**
 * Shows dialog 2 with only the item's title and description, blanking artist, album, year and
 * shoutcast to "".
 */
final class RefreshTrackInfoTask implements Runnable {
	
	final Radio83026 outer;
	final AudioItem item;

	RefreshTrackInfoTask(Radio83026 service, AudioItem audioItem) {
		outer = service;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Radio83026.access$5200(outer);
		Radio83026.access$5400(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio83026.access$5000(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
