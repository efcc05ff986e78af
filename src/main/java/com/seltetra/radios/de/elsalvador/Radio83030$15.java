package com.seltetra.radios.de.elsalvador;

/**
 * Forwards track info for the item to its owner.
 */
final class Radio83030$15
	implements com.seltetra.radios.de.elsalvador.SharedMediaPlayer.AudioLoadListener
{
	final Radio83030 owner;

	final AudioItem item;
	
	Radio83030$15(Radio83030 radio, AudioItem audioitem)
	{
		owner = radio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo2)
	{
		Radio83030.access$3100(owner, item, trackinfo2);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Codes -1 and -3 store the message in lastError; -2 and any other code are ignored.
		switch(i)
		{
		case -1: 
			owner.lastError = s;
			break;
		
		case -2: 
		default:
			break;

		case -3: 
			owner.lastError = s;
			break;
		}		
	}
}
