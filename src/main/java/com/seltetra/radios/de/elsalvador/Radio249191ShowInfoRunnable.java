package com.seltetra.radios.de.elsalvador;

final class Radio249191ShowInfoRunnable implements Runnable
{
	final Radio249191 radio;
	final AudioItem item;

	Radio249191ShowInfoRunnable(final Radio249191 radio,
			final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		// Unlike the callback path, refreshTrackInfoState runs here before the fields are set. Only title
		// and description get values.
		radio.refreshTrackInfoState();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
