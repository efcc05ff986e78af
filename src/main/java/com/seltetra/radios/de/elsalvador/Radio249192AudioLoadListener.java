package com.seltetra.radios.de.elsalvador;

final class Radio249192AudioLoadListener implements StreamInfoTask.AudioLoadListener {
        
        private final AudioItem item;
        private final Radio249192 radio;
        
        Radio249192AudioLoadListener(
                        Radio249192 radio,
                        AudioItem item)
        {
                super();
                this.radio = radio;
                this.item = item;
        }

        @Override
        public final void onLoaded(TrackInfo2 info)
        {
                radio.onTrackInfoLoaded(item, info);
        }

        @Override
        public final void onError(String html, int reason)
        {
                // Only a bad status line or a page that is not a status page keeps the text, and it
                // overwrites any earlier value. Every other reason is ignored.
                if (reason == StreamInfoTask.ERROR_BAD_STATUS_LINE || reason == StreamInfoTask.ERROR_NOT_STATUS_PAGE)
                        radio.lastBad7Html = html;
        }


}
