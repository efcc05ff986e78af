package com.seltetra.radios.de.elsalvador;

final class Radio178044$16 implements TrackInfoListener
{
    final Radio178044 outer;
    final AudioItem item;
    
    Radio178044$16(final Radio178044 radio178044, final AudioItem item) {
        super();
        this.outer = radio178044;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is removed before the edit dialog 2 is shown.
        this.outer.removeDialog(3);
        Radio178044.access$5200(this.outer);
        this.outer.editName = this.item.name;
        if (info != null) {
            this.outer.editTitle = info.title;
            this.outer.editArtist = info.artist;
            this.outer.editAlbum = info.album;
        }
        else {
            // Without track info, title, artist and album are cleared rather than left from a
            // previous edit.
            this.outer.editArtist = (this.outer.editTitle = (this.outer.editAlbum = ""));
        }
        this.outer.editComment = "";
        this.outer.editPath = this.item.path;
        Radio178044.access$5000(this.outer);
        // Set before access$5400 and showDialog(2) run.
        this.outer.isEditing = true;
        Radio178044.access$5400(this.outer);
        this.outer.showDialog(2);
    }
}
