/*
 * Posted Runnable that shows dialog 2 without a lookup result. It removes dialog 3, cancels the
 * track info request and prepares the now playing dialog. It then sets title and description from
 * the item, empties the other fields and updates the views before the dialog opens.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83037ShowInfoRunnable implements Runnable {
    final Radio83037 outer;
    final AudioItem item;

    Radio83037ShowInfoRunnable(Radio83037 that, AudioItem audioitem) {
        super();
        outer = that;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.cancelTrackInfoRequest();
        outer.prepareNowPlayingDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoYear = "";
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateNowPlayingViews();
        outer.showingTrackInfo = true;

        outer.showDialog(2);
    }
}
