package com.seltetra.radios.de.elsalvador;

/**
 * Fills the info fields from the fetched track and shows dialog 2 after removing dialog 3.
 */
final class Radio197025TrackInfoCallback implements TrackInfoCallback {
    final Radio197025 radio;
    
    final AudioItem item;

    Radio197025TrackInfoCallback(Radio197025 radio, AudioItem audioitem)
    {
    	this.radio = radio;
    	item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti)
    {
    	radio.removeDialog(3);
    	radio.clearTrackInfoState();
    	radio.infoTitle = item.title;
        // A null result blanks artist, album and year; title and description always come from the
        // item.
        if(ti != null)
        {
        	radio.infoArtist = ti.artist;
        	radio.infoAlbum = ti.album;
        	radio.infoYear = ti.year;
        } else
        {
        	radio.infoArtist = "";
        	radio.infoAlbum = "";
        	radio.infoYear = "";
        }
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        radio.updateTrackInfoViews();
        // showingTrackInfo is set before showDialog(2) is called.
        radio.showingTrackInfo = true;
        // just in case this was still around...
        radio.resetDialogState();
        radio.showDialog(2);
    }
}
