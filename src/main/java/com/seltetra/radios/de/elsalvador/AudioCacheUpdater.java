/*
 * Records one finished download in a cache file. The map comes from AudioCacheService if it holds
 * that file's map, or else from the file through AudioCacheLoader, or else it is a new empty map.
 * The key's item gets its path, its downloaded flag and the DOWNLOADED state, and the whole map is
 * written back with AudioCacheSaver.save. Requests run one after another on the IntentService
 * worker thread.
 */
package com.seltetra.radios.de.elsalvador;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than AudioCacheService's current one
 * (action SET_DOWNLOADED with AUDIO_CACHE_FILENAME, KEY and PATH) and broadcasts SAVED or ERROR
 * with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.seltetra.radios.de.elsalvador.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Any other action is dropped, and no broadcast is sent for it.
            return;
        }
        String filename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.KEY");
        String result = "SAVED";
        try {
            // A map the service holds is edited in place, so its status listener hears each of the
            // three changes below.
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null) {
                map = AudioCacheLoader.load(this, filename);
            }
            if (map == null) {
                // With no file yet, save creates one that holds only this item.
                map = new AudioCacheMap(null);
            }
            // setPath keeps only the file name, and getPath rebuilds the full path under the cache
            // directory.
            map.setPath(key, intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.PATH"));
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            // A failure while loading, parsing or saving ends in ERROR, and the request's extras
            // are still sent back.
            result = "ERROR";
        }
        Intent resultIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
