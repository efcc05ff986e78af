package com.seltetra.radios.de.elsalvador;

final class Radio197100AudioLoadListener implements StreamInfoTask.AudioLoadListener {
    final Radio197100 owner;
    final AudioItem item;

    /**
     * Holds the item so the result can be matched to the entry that requested it.
     */
    Radio197100AudioLoadListener(Radio197100 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int reason) {
        // Only a bad status line or a page that is not a status page keeps the returned HTML on the
        // owner; every other reason is ignored.
        switch (reason) {
            case StreamInfoTask.ERROR_BAD_STATUS_LINE:
            case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
                owner.lastBadHtml = html;
                break;
        }
    }
}
