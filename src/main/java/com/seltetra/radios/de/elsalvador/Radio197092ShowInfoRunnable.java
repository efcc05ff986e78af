/*
 * After removing dialog 3 and calling stopTrackInfoLookup and cancelTrackInfoTimer on the outer
 * Radio197092, fills its track info fields from the track alone, blanking artist, album, year and
 * trackInfoShoutcast, then shows dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

	final class Radio197092ShowInfoRunnable implements Runnable
	{
		final Radio197092 outer;
		final AudioItem track;
		
		Radio197092ShowInfoRunnable(Radio197092 outer, AudioItem track)
		{
			this.outer = outer;
			this.track = track;
		}

		@Override
		public final void run()
		{
			outer.removeDialog(3);
			outer.stopTrackInfoLookup();
			outer.cancelTrackInfoTimer();

			outer.trackInfoTitle = track.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = track.description;

			outer.updateTrackInfoDialog();
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}
	}
