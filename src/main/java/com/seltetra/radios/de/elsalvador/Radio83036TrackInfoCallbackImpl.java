/*
 * Handles a TrackInfo result for a Radio83036 activity: removes dialog 3 and clears old info. It
 * takes title and description from the AudioItem and artist, album and year from the result,
 * blanking those three when the result is null. Then it refreshes the views and shows dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio83036TrackInfoCallbackImpl implements TrackInfoCallback {

	final Radio83036 activity;

	final AudioItem item;

	Radio83036TrackInfoCallbackImpl(Radio83036 radio, AudioItem audioitem) {

		activity = radio;

		item = audioitem;

	}


	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;


		if (trackInfo != null) {


			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;

		} else {


			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";

		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoText();
		activity.showingTrackInfo = true;
		activity.refreshTrackInfoView();
		activity.showDialog(2);

	}

}
