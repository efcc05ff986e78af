package com.seltetra.radios.de.elsalvador;

/**
 * Shows the same dialog as Radio197025TrackInfoCallback without fetched data: only title and
 * description come from the item, all other fields are blank.
 */
final class Radio197025ShowInfoRunnable implements Runnable {
    final Radio197025 radio;
    final AudioItem item;

    Radio197025ShowInfoRunnable(Radio197025 radio, AudioItem item)
    {
    	this.radio = radio;
    	this.item = item;
    }

    @Override
    public final void run()
    {
    	radio.removeDialog(3);
    	radio.clearTrackInfoState();
        // just in case this was still around..
    	radio.resetDialogState();
        radio.infoTitle = item.title;
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoYear = "";
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
