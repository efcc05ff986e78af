/*
 * Receives the stream-info result for one item: success hands the item and info to the owner's
 * showTrackInfo, and two error codes store the URI in lastBadHtml.
 */
package com.seltetra.radios.de.elsalvador;

import com.seltetra.radios.de.elsalvador.StreamInfoTask.AudioLoadListener;

final class Radio89273StreamInfoListener implements AudioLoadListener {
	
	private final Radio89273 owner;
	private final AudioItem item;

	/* package */ Radio89273StreamInfoListener(Radio89273 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 info) {
		owner.showTrackInfo(this.item, info);
	}

	/**
	 * Other error codes are dropped, so the owner is told nothing about them.
	 */
	@Override
	public final void onError(String uri, int error) {
		// Only these two error codes record the URI.
		switch (error) {
		case StreamInfoTask.ERROR_BAD_STATUS_LINE:
		case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
			owner.lastBadHtml = uri;
			break;
		}
	}
}
