/*
 * Receives tag data for one AudioItem and shows it in the owner's track info. The title and
 * description always come from the item and the other fields from the TrackInfo, and then dialog 3
 * gives way to dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197020TrackInfoCallback
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
    	outer.removeDialog(3);
    	outer.clearTrackInfo();
        
        outer.trackInfoTitle = item.title;
        
        // A null TrackInfo leaves artist, album and year as empty strings, never null.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoState();
        outer.showDialog(2);
    }

    final Radio197020 outer;
    final AudioItem item;

    Radio197020TrackInfoCallback(final Radio197020 outer, final AudioItem item)
    {
        super();
        this.outer = outer;
        this.item = item;
    }
}
