/*
 * Copies a TrackInfo result for one track into the outer Radio197092's track info fields and shows
 * dialog 2; title and description always come from the track itself.
 */
package com.seltetra.radios.de.elsalvador;

	final class Radio197092TrackInfoCallback implements TrackInfoCallback
	{
		final Radio197092 outer;
		final AudioItem track;
		
		Radio197092TrackInfoCallback(Radio197092 outer, AudioItem track)
		{
			this.outer = outer;
			this.track = track;
		}
		
		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			outer.removeDialog(3);
			outer.stopTrackInfoLookup();

			outer.trackInfoTitle = track.title;
			// A null result blanks artist, album and year instead of copying them, so earlier
			// values never carry over.
			if (trackInfo != null)
			{
				outer.trackInfoArtist = trackInfo.artist;
				outer.trackInfoAlbum = trackInfo.album;
				outer.trackInfoYear = trackInfo.year;
			}
			else
			{
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = track.description;

			outer.updateTrackInfoDialog();
			outer.showingTrackInfo = true;
			outer.cancelTrackInfoTimer();
			outer.showDialog(2);
		}
	}
