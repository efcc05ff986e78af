package com.seltetra.radios.de.elsalvador;

/**
 * The cache of downloaded tracks as the station screens hold it; AudioCacheService implements it.
 */
public interface CacheSession {

    /**
     * Told of every change of an item's cache state
     */
    interface StatusListener {
        void onStatusChanged(String location, CacheItem.CacheState state);
    }
}
