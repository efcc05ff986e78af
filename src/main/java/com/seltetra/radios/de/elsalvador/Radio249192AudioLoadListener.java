package com.seltetra.radios.de.elsalvador;

final class Radio249192AudioLoadListener implements StreamInfoTask.AudioLoadListener {
        
        private final AudioItem item;
        private final Radio249192 radio;
        
        Radio249192AudioLoadListener(
                        Radio249192 radio1,
                        AudioItem audioitem)
        {
                super();
                radio = radio1;
                item = audioitem;
        }

        @Override
        public final void onLoaded(TrackInfo2 trackinfo2)
        {
                radio.onTrackInfoLoaded(item, trackinfo2);
        }

        @Override
        public final void onError(String s, int i)
        {
                // Only error codes -3 and -1 keep the text, and they overwrite any earlier value.
                // Every other code is ignored.
                if (i == -3 || i == -1)
                        radio.lastBad7Html = s;
        }


}
