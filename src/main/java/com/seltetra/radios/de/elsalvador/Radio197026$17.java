package com.seltetra.radios.de.elsalvador;

final class Radio197026$17 implements Runnable {

    final Radio197026 owner;

    final AudioItem item;

    Radio197026$17(Radio197026 radio197026, AudioItem audioitem) {
        owner = radio197026;
        item = audioitem;
    }

    /**
     * This is the fallback when no track info is available: only the item's title and description
     * are kept, and every other field is blanked.
     */
    @Override
	public final void run() {
        owner.removeDialog(3);
        Radio197026.access$5200(owner);
        Radio197026.access$5400(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio197026.access$5000(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
