package com.seltetra.radios.de.elsalvador;

/**
 * A live stream's status, as its server's status page (7.html) gives it.
 */
final class TrackInfo2 {
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 online, 0 offline. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    TrackInfo2(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
               int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** No status: the screens compare with this very object. */
    static TrackInfo2 empty() {
        return EMPTY;
    }

    /** The title of what the stream plays now; empty when unknown. */
    String getSongTitle() {
        return songTitle;
    }
}
