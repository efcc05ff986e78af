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
    public final void onError(String html, int action) {
        // Only codes -3 and -1 keep the returned HTML on the owner; every other code is ignored.
        switch (action) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
        }
    }
}
