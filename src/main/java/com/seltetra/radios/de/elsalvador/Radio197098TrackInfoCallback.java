/*
 * Takes one lookup result for the item it was made with, copies it into the activity's track-info
 * fields, then opens dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

/**
 * A null trackInfo still opens dialog 2, with artist, album and year set to empty strings. The
 * shoutcast field is always cleared. Title and description always come from item.
 */
final class Radio197098TrackInfoCallback implements TrackInfoCallback {
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
                // Dialog 3 goes first, and the fields are written only after clearTrackInfo has
                // returned.
                radio.removeDialog(3);     
                radio.clearTrackInfo();      	                   
                radio.trackInfoTitle = item.title;
                if (trackInfo != null) {                    
						radio.trackInfoArtist = trackInfo.artist;
                        radio.trackInfoAlbum = trackInfo.album;
                        radio.trackInfoYear = trackInfo.year;                             
                }
                else {
	               radio.trackInfoArtist = "";
	               radio.trackInfoAlbum = "";    
	               radio.trackInfoYear = "";
                }
                radio.trackInfoShoutcast = "";
                                        
                radio.trackInfoDescription = item.description;
                radio.updateTrackInfoViews();         	                                               
                radio.showingTrackInfo = true;
                // refreshTrackInfoState runs here after the fields are written and the flag is
                // raised, which is the reverse of the fallback runnable.
                radio.refreshTrackInfoState();
                radio.showDialog(2);
    }

   /**
    * Each callback is tied to one activity and one item.
    */
   final Radio197098 radio;
   /**
    * Title and description come from this captured item, even if another item is current when the
    * result arrives.
    */
   final AudioItem item;

    Radio197098TrackInfoCallback(Radio197098 radio, AudioItem item) {
		super();
        this.radio = radio;
        this.item = item;
    }
}
