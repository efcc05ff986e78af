package com.seltetra.radios.de.elsalvador;

/**
 * Passes loaded info to the activity together with the item this listener was made for.
 */
final class TrackInfoLoadListener implements StreamInfoTask.AudioLoadListener {
	TrackInfoLoadListener(Radio197096 context, AudioItem _item) {
		this.context = context;
		this.item = _item;
	}

	final Radio197096 context;
	final AudioItem item;

	@Override
	public final void onInfoLoaded(TrackInfo2 info) {
		context.showTrackInfo(item, info);
	}

	@Override
	public final void onLoadError(String html, int e) {
		// only these error codes keep the received html
		switch (e) {
		case -3:
		case -1:
			context.lastBadHtml = html;
			break;
		}
	}
};
