package com.seltetra.radios.de.elsalvador;

/**
 * Shows dialog 2 for this item with only its title and URL; every other info field is blanked.
 */
final class Radio89275$17 implements Runnable {
    final Radio89275 outer;
    final AudioItem item;

    Radio89275$17(final Radio89275 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Radio89275.access$5200(this.outer);
        Radio89275.access$5400(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoComment = "";
        this.outer.infoUrl = this.item.url;
        Radio89275.access$5000(this.outer);
        this.outer.showTrackInfo = true;
        this.outer.showDialog(2);
    }
}
