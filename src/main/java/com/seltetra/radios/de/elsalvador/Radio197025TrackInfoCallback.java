/*
 * Fills Radio197025's track info fields from a tag lookup and then shows dialog 2 after removing
 * dialog 3. The item supplies title and description; the result supplies artist, album and year,
 * each set to an empty string when the result is null. The shoutcast field is always cleared.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197025TrackInfoCallback implements TrackInfoCallback {
    final Radio197025 radio;
    
    final AudioItem item;

    Radio197025TrackInfoCallback(Radio197025 radio, AudioItem item)
    {
    	this.radio = radio;
    	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
    	radio.removeDialog(3);
    	radio.clearTrackInfoState();
    	radio.infoTitle = item.title;
        if(trackInfo != null)
        {
        	radio.infoArtist = trackInfo.artist;
        	radio.infoAlbum = trackInfo.album;
        	radio.infoYear = trackInfo.year;
        } else
        {
        	radio.infoArtist = "";
        	radio.infoAlbum = "";
        	radio.infoYear = "";
        }
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        // just in case this was still around...
        radio.resetDialogState();
        radio.showDialog(2);
    }
}
