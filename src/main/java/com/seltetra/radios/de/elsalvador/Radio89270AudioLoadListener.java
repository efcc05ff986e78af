package com.seltetra.radios.de.elsalvador;

final class Radio89270AudioLoadListener implements StreamInfoTask.AudioLoadListener {
    Radio89270AudioLoadListener(Radio89270 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int infoFetchResult) {
        // Only results ERROR_BAD_STATUS_LINE and ERROR_NOT_STATUS_PAGE keep the html. Any other
        // result leaves lastBadHtml as it was.
        if (infoFetchResult == StreamInfoTask.ERROR_BAD_STATUS_LINE || infoFetchResult == StreamInfoTask.ERROR_NOT_STATUS_PAGE)
            radio.lastBadHtml = html;
    }

    final Radio89270 radio;
    final AudioItem item;
}
