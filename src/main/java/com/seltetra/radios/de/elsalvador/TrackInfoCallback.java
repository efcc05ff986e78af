package com.seltetra.radios.de.elsalvador;

/**
 * Gets a file's tags from AssetInfoTask or RemoteInfoTask, on the main thread: null when the file has
 * no tags or can't be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
