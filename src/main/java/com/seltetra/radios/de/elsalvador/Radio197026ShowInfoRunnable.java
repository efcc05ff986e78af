/*
 * Shows Radio197026's dialog 2 without looked-up data: after dialog 3 is removed and the state is
 * reset, only title and description come from the item, and every other field is an empty string.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197026ShowInfoRunnable implements Runnable {

    final Radio197026 owner;

    final AudioItem item;

    Radio197026ShowInfoRunnable(Radio197026 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
	public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.refreshTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
