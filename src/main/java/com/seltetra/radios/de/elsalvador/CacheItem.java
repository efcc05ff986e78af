package com.seltetra.radios.de.elsalvador;

/**
 * Cache record of one track: its state, the name of its file in the cache directory, and whether
 * that file holds the whole track.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public CacheState state = CacheState.NONE;
    /** Name of the file within the cache directory; empty when there is none */
    public String fileName = "";
    /** Whether the file has been downloaded completely */
    public boolean cached;
    public int count;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.fileName = fileName;
        item.cached = cached;
        item.count = count;
        return item;
    }
}
