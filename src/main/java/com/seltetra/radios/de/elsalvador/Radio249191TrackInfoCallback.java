package com.seltetra.radios.de.elsalvador;

final class Radio249191TrackInfoCallback implements TrackInfoCallback
{
	final Radio249191 radio;
	final AudioItem item;

	Radio249191TrackInfoCallback(final Radio249191 radio, 
			final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ui)
	{
		// Removes dialog 3 and stops loading before filling the track fields.
		radio.removeDialog(3);
		radio.cancelLoading();
		radio.trackInfoTitle = item.title;
		// A null result still shows dialog 2, with artist, album and year set to empty strings.
		if (ui != null) {
			radio.trackInfoArtist = ui.artist;
			radio.trackInfoAlbum = ui.album;
			radio.trackInfoYear = ui.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.resetAtNextError();
		radio.showingTrackInfo = true;
		radio.prepareDialog();
		radio.showDialog(2);
	}
}
