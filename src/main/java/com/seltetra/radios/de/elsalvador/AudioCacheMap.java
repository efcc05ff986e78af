package com.seltetra.radios.de.elsalvador;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by track URI. Every change of an item is passed to
 * statusListener. AudioCacheSaver and AudioCacheLoader write and read it as JSON.
 */
public class AudioCacheMap {

    /** Placeholder for a missing map; AudioCacheService replaces it before use */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface DeleteResultListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    CacheSession.StatusListener statusListener;
    DeleteResultListener deleteResultListener;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteResultListener deleteResultListener) {
        this.deleteResultListener = deleteResultListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** A copy of the item, or an empty item for an unknown key */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.cached;
    }

    public void setState(String key, CacheItem.CacheState state) {
        CacheItem item;
        synchronized (this) {
            item = edit(key);
            if (item.state == state) {
                return;
            }
            item.state = state;
        }
        changed(key, state);
    }

    public void setDownloaded(String key, boolean downloaded) {
        CacheItem item;
        synchronized (this) {
            item = edit(key);
            if (item.cached == downloaded) {
                return;
            }
            item.cached = downloaded;
        }
        changed(key, item.state);
    }

    public void setCount(String key, int count) {
        CacheItem item;
        synchronized (this) {
            item = edit(key);
            if (item.count == count) {
                return;
            }
            item.count = count;
        }
        changed(key, item.state);
    }

    /** Full path of the item's file, or an empty string when it has none */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return ((item == null) || (item.fileName.length() == 0)) ? "" : new File(getDirectory(), item.fileName).getPath();
    }

    /** Records the file of the item; only its name is kept, the directory is the cache's */
    public void setPath(String key, String path) {
        CacheItem item;
        synchronized (this) {
            item = edit(key);
            item.fileName = new File(path).getName();
        }
        changed(key, item.state);
    }

    /** Path in the cache directory for the file of the URI */
    public static String createPath(String uri) {
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null)).getPath();
    }

    public static String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    /**
     * Takes over the items of the other map, which win over this map's own, except that a
     * downloaded file of this map is kept when the other's item has none
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> added = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                added.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : added.entrySet()) {
                CacheItem item = entry.getValue();
                CacheItem own = items.get(entry.getKey());
                if ((own != null) && own.cached && !item.cached) {
                    item.cached = true;
                    item.fileName = own.fileName;
                }
                items.put(entry.getKey(), item);
            }
        }
        for (Map.Entry<String, CacheItem> entry : added.entrySet()) {
            changed(entry.getKey(), entry.getValue().state);
        }
    }

    public synchronized String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("state", item.state.name())
                    .put("fileName", item.fileName)
                    .put("cached", item.cached)
                    .put("count", item.count));
        }
        return json.toString();
    }

    public static AudioCacheMap fromJson(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.fileName = entry.getString("fileName");
            item.cached = entry.getBoolean("cached");
            item.count = entry.getInt("count");
            map.items.put(key, item);
        }
        return map;
    }

    private CacheItem edit(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem.CacheState state) {
        CacheSession.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }
}
