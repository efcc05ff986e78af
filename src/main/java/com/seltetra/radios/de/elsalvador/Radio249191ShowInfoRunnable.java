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
		radio.cancelLoading();
		// Unlike the callback path, prepareDialog runs here before the fields are set. Only title
		// and description get values.
		radio.prepareDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.resetAtNextError();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
