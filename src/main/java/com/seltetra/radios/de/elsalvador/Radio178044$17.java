package com.seltetra.radios.de.elsalvador;

final class Radio178044$17 implements Runnable
{
    final Radio178044 outer;
    final AudioItem item;
    
    Radio178044$17(final Radio178044 radio178044, final AudioItem item) {
        super();
        this.outer = radio178044;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Same outcome as the track-info listener with no info, but access$5400 runs here before
        // the edit fields are filled.
        this.outer.removeDialog(3);
        Radio178044.access$5200(this.outer);
        Radio178044.access$5400(this.outer);
        this.outer.editName = this.item.name;
        // All four text fields start empty. Only name and path come from the item.
        this.outer.editArtist = (this.outer.editTitle = (this.outer.editAlbum = (this.outer.editComment = "")));
        this.outer.editPath = this.item.path;
        Radio178044.access$5000(this.outer);
        this.outer.isEditing = true;
        this.outer.showDialog(2);
    }
}
