/*
 * Routes a stream info result to Radio197096: onLoaded passes the item and its TrackInfo2 on to
 * showTrackInfo, while onError shows nothing and at most stores the html in lastBadHtml.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197096TrackInfoLoadListener implements StreamInfoTask.AudioLoadListener {
	Radio197096TrackInfoLoadListener(Radio197096 context, AudioItem item) {
		this.context = context;
		this.item = item;
	}

	final Radio197096 context;
	final AudioItem item;

	@Override
	public final void onLoaded(TrackInfo2 info) {
		context.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// only these error codes keep the received html
		switch (errorCode) {
		case -3:
		case -1:
			context.lastBadHtml = html;
			break;
		}
	}
};
