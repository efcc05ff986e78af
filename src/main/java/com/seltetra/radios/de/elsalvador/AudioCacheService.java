/*
 * An Android service that owns the in-memory map of cached audio items for the current cache file
 * and coordinates four helper services: FileDownloader fetches items, AudioCacheSaver and
 * AudioCacheLoader write and read whole maps, and AudioCacheUpdater records downloads that belong
 * to another cache file. Maps reach the saver and loader through a static registry keyed by file
 * name, while the intents carry only the name. Results come back as local broadcasts to four inner
 * receivers, which update item states, the pendingDownloads set and the activeDownloads counter,
 * then re-announce events as AudioCache broadcasts. The service stays in the foreground while
 * activeDownloads is above zero; when the last download ends, unsaved changes are saved and the
 * foreground is left. savingFile and loadingFile hold the file whose save or load is in flight, so
 * duplicate requests for that file are skipped and results for other files are ignored.
 */
package com.seltetra.radios.de.elsalvador;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheSession so a bound client, reached through the ServiceBinder returned by onBind,
 * can query and update items of the current map directly instead of sending start intents.
 */
public class AudioCacheService extends Service implements CacheSession {

    // Notification channel for API 26+
    private static final String AUDIO_CACHE_NOTIFICATIONS = "audio_cache";
    // Preferences holding the markers of cache files that do not exist
    private static final String PREFERENCES_NAME = "AudioCacheService";
    /**
     * The preference key is this prefix followed by the cache file name, for example file "list1"
     * gives "notfound_list1"; markNotFound writes it and mergeFrom reads it.
     */
    private static final String PREFERENCES_PREFIX_NOTFOUND = "notfound_";

    /// <summary>
    /// Static registry of cache maps
    /// <summary>
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Stores the map under a non-empty key, or removes the key when map is null; null or empty
     * keys are ignored. The registry is created lazily as a ConcurrentHashMap, so concurrent reads
     * and writes are allowed, and because it is static the registered maps outlive any single
     * instance of this service within the process.
     */
    public static void registerMap(String key, AudioCacheMap map) {
        if ((key != null) && (key.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty key, before anything was ever registered, or when no map is
     * stored under the key.
     */
    public static AudioCacheMap findMap(String key) {
        if ((key != null) && (key.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(key);
        }
        return null;
    }

    /// <summary>
    /// Names of the current and the queued cache file
    /// <summary>
    private String currentFile = "";
    /**
     * An empty string means nothing is queued; when a save finishes, is cancelled or fails, a
     * non-empty value is passed to startLoader and then cleared.
     */
    private String queuedFile = "";

    // Time of last changes to the cache
    private long lastChangeTime;
    // Time of last save to disk
    private long lastSaveTime;

    /// <summary>
    /// Set of URLs of files that are being downloaded
    /// </summary>
    private Set<String> pendingDownloads;

    /**
     * Receiver for broadcasts from FileDownloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles FileDownloader broadcasts for items that belong here: an intent matches when its
         * AUDIO_CACHE_FILENAME equals currentFile or the current map already contains the URI.
         * Each terminal outcome (downloaded, cancelled, error) drops the URI from pendingDownloads
         * and, when it counted toward the foreground, decrements activeDownloads; the last one
         * saves changes and leaves the foreground.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String fromFilename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing. Because currentFile starts as an empty string, a
            // broadcast whose AUDIO_CACHE_FILENAME is empty also counts as current until a cache
            // file is set.
            final boolean fromCurrent = ((fromFilename != null) && fromFilename.equals(currentFile));

            if ("com.seltetra.radios.de.elsalvador.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI");
                // Only a non-empty key that belongs here is tracked; putting it into
                // pendingDownloads lets the later terminal broadcast recognise the download, and
                // the set ignores a repeated DOWNLOADING broadcast for the same key.
                if ((key != null) && (key.length() > 0) && (fromCurrent || cacheMap.contains(key))) {
                    // Requested item to be downloaded
                    final String newPath = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.TO_PATH");
                    cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
                    // Add to pending downloads
                    addPendingDownload(key);
                    broadcastDownloading(key, newPath);
                }
            } else if ("com.seltetra.radios.de.elsalvador.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromURI = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    // Stays false when the URI belongs neither to the current file nor to the
                    // current map, so such a broadcast never touches activeDownloads.
                    boolean pending = false;
                    if (fromCurrent|| cacheMap.contains(fromURI)) {
                        final String toPath = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.TO_PATH");
                        cacheMap.setDownloaded(fromURI, true);
                        cacheMap.setState(fromURI, CacheItem.CacheState.DOWNLOADED);
                        // Start playback if requested
                        if (intent.getBooleanExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlay = intent.getParcelableExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT");
                            if (autoPlay != null) {
                                try {
                                    autoPlay.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignored
                                }
                            }
                        }
                        // Computed before the URI is removed from pendingDownloads below; after
                        // the removal isPending would always return false and the counter would
                        // never be released for items from other files.
                        if ((!fromCurrent) && (!isPending(fromURI))) {
                            pending = false;
                        } else {
                            pending = true;
                        }
                        // An emptied set is dropped to null, the same state as before any download
                        // was added; isPending and addPendingDownload both handle the null case.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Sent for every matching item, whether or not it still counted toward the
                        // foreground.
                        broadcastDownloaded(fromURI, toPath);
                        if (pending) {
                            // Update the downloads indicator
                            activeDownloads--;
                            // Clamped at zero so an extra terminal broadcast cannot push the
                            // counter negative; for example with a count of 1 and two DOWNLOADED
                            // broadcasts for current items, the second yields -1 and is reset to
                            // 0.
                            if (activeDownloads <= 0) {
                                // Last download completed, cancel notification
                                activeDownloads = 0;
                                // Saving once when the last download ends, rather than after every
                                // item, writes a whole batch of state changes together.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // An item from another cache file is recorded by AudioCacheUpdater rather than
                    // in cacheMap. This runs even when the block above already handled the URI
                    // because the current map contained it.
                    if (!fromCurrent) {
                        final String toPath = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.TO_PATH");
                        if ((fromFilename != null) && (fromFilename.length() > 0) &&
                                (fromURI != null) && (fromURI.length() > 0) &&
                                (toPath != null) && (toPath.length() > 0)) {
                            // The item belongs to another cache file, let the updater record it there
                            Intent updateIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras of the downloader broadcast, including AUTOPLAY and
                                // AUTOPLAY_INTENT, are copied first, then the file, key and path
                                // extras are added on top; the updater receiver below reads
                                // AUTOPLAY from the updater's SAVED broadcast.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUDIO_CACHE_FILENAME", fromFilename);
                            updateIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.KEY", fromURI);
                            updateIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PATH", toPath);
                            // ContextCompat uses startForegroundService on API 26 and newer and
                            // startService on older versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.seltetra.radios.de.elsalvador.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (fromCurrent || cacheMap.contains(key)){
                        // Missing extras default to 0, giving an empty 0 of 0 bar. The casts
                        // truncate to int, so lengths above Integer.MAX_VALUE bytes wrap when
                        // passed to setProgress.
                        final long bytesFetched = intent.getLongExtra("com.seltetra.radios.de.elsalvador.extra.PROGRESS_BYTES", 0);
                        final long contentLength = intent.getLongExtra("com.seltetra.radios.de.elsalvador.extra.TOTAL_BYTES", 0);
                        // The text shows only the last path segment, for example "/cache/song.mp3"
                        // gives "song.mp3"; a backslash is tried only when there is no forward
                        // slash, a path without separators is shown whole, and a missing path
                        // leaves the text empty.
                        String title = "";
                        final String newPath = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.TO_PATH");
                        if (newPath != null) {
                            title = newPath;
                            int lastSlash = title.lastIndexOf('/');
                            if (lastSlash < 0) {
                                lastSlash = title.lastIndexOf('\\');
                            }
                            if (lastSlash >= 0) {
                                title = title.substring(lastSlash + 1);
                            }
                        }
                        // Uses the shared builder, so title, icon and ongoing flag set in
                        // getNotificationBuilder carry over; notifying under the same id that
                        // startForeground used replaces the foreground notification in place.
                        Notification notification = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int) contentLength, (int) bytesFetched, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.seltetra.radios.de.elsalvador.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromURI = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI");
                if ((fromURI != null) && (fromURI.length() > 0) &&
                        (fromCurrent || cacheMap.contains(fromURI))) {
                    // The state is set for every matching item, even one that no longer counts
                    // toward the foreground.
                    cacheMap.setState(fromURI, CacheItem.CacheState.CANCELLED);
                    // Released only when the item came from the current file or was still pending,
                    // as in the DOWNLOADED branch; the check runs before the removal for the same
                    // reason.
                    if (fromCurrent || isPending(fromURI)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Update the downloads indicator
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.seltetra.radios.de.elsalvador.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromURI = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI");
                if ((fromURI != null) && (fromURI.length() > 0) &&
                        (fromCurrent || cacheMap.contains(fromURI))) {
                    // The ERROR state is recorded before any broadcast goes out, so a receiver
                    // reacting to the broadcast already sees it in the map.
                    cacheMap.setState(fromURI, CacheItem.CacheState.ERROR);
                    final String message = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is sent in ERROR_MESSAGE, with the item in
                    // FILE. Otherwise the generic error is sent, whose FILE is empty.
                    if ((message != null) && (message.length() > 0)) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.seltetra.radios.de.elsalvador.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FILE", fromURI);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // The pending slot is released after the error broadcast, with the same rule
                    // as for cancelled downloads.
                    if (fromCurrent || isPending(fromURI)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Update the downloads indicator
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receiver for broadcasts from AudioCacheSaver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Reacts only to results for savingFile, so outcomes for any other file are dropped. Every
         * accepted outcome clears savingFile so a new save of the same file can start, and then
         * starts the queued load, if any.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.seltetra.radios.de.elsalvador.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fromFilename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.FILENAME");
                if ((fromFilename != null) && fromFilename.equals(savingFile)) {
                    // Takes the start time of the save rather than the current time, so a change
                    // made while the saver ran keeps lastChangeTime above lastSaveTime and is
                    // saved again later; for example start at 1000, change at 1200, SAVED at 1500
                    // leaves unsaved changes.
                    lastSaveTime = savingTime;
                    broadcastSaved(fromFilename);
                    savingFile = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.seltetra.radios.de.elsalvador.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fromFilename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.FILENAME");
                if ((fromFilename != null) && fromFilename.equals(savingFile)) {
                    // lastSaveTime is left unchanged, so the changes still count as unsaved and
                    // the next saveIfChanged retries.
                    broadcastCancelled(fromFilename);
                    savingFile = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.seltetra.radios.de.elsalvador.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fromFilename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.FILENAME");
                if ((fromFilename != null) && fromFilename.equals(savingFile)) {
                    // Reported with the generic error broadcast; lastSaveTime is untouched, so the
                    // changes remain unsaved.
                    broadcastError();
                    savingFile = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }
    /**
     * Each receiver is created and registered once in onCreate, then unregistered and set to null
     * in onDestroy.
     */
    private FileDownloaderReceiver   downloaderReceiver;
    private AudioCacheSaverReceiver  saverReceiver;

    /**
     * Receiver for updater messages
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles results of AudioCacheUpdater for downloads recorded in another cache file. The
         * key is checked only against pendingDownloads, never against cacheMap, so these results
         * do not alter item states here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.seltetra.radios.de.elsalvador.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // An item has been updated to point to a new downloaded file
                final String key = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    final String path = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.PATH");
                    // Start playback if requested
                    if (intent.getBooleanExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlay = intent.getParcelableExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT");
                        if (autoPlay != null) {
                            try {
                                autoPlay.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignored
                            }
                        }
                    }
                    // A key that still counts toward the foreground releases its slot here; either
                    // way a DOWNLOADED broadcast goes out with the updater's path.
                    final boolean pending = isPending(key);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Update the downloads indicator
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.seltetra.radios.de.elsalvador.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Unlike the downloader branches, updater cancellations and errors send no
                // AudioCache broadcast; they only release a pending slot.
                final String key = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    final boolean pending = isPending(key);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.seltetra.radios.de.elsalvador.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    final boolean pending = isPending(key);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Registered in onCreate and released in onDestroy together with the other receivers.
     */
    private AudioCacheUpdaterReceiver        updaterReceiver;

    /**
     * Listeners
     */
    private AudioCacheMap.DeleteResultListener mapListener =
           new AudioCacheMap.DeleteResultListener() {
        // Reports deletions started by a map: success becomes a DELETED broadcast, failure an
        // ERROR broadcast whose message includes the path.
        @Override
        public void onDeleteResult (final String key, final String path, final boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /// <summary>
    /// Map of the current cache file
    /// <summary>
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Declared after cacheMap, so the field initializer of cacheMap cannot attach it; onCreate and
     * setCurrentFile attach it afterwards. Each status change stamps lastChangeTime, which
     * hasUnsavedChanges compares with lastSaveTime, then is broadcast and forwarded to
     * statusListener when one is set.
     */
    private CacheSession.StatusListener itemListener = new CacheSession.StatusListener() {
        @Override
        public void onStatusChanged(final String location, final CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(location, state);
            if (statusListener != null) {
                statusListener.onStatusChanged(location, state);
            }
        }
    };
    /**
     * Optional; while null, status changes are only broadcast.
     */
    private CacheSession.StatusListener statusListener;

    /**
     * These CacheSession setters write through to the current map and do nothing once onDestroy
     * has set cacheMap to null.
     */
    public void setCount(String location, int count) {
        if (cacheMap != null) {
            cacheMap.setCount(location, count);
        }
    }

    public void setState(String location, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(location, state);
        }
    }

    public void setDownloaded(String location, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(location, downloaded);
        }
    }

    /**
     * Service binder
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance.
        return new ServiceBinder<>(this);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all had
        // unbound.
        return true;
    }

    /**
     * Saves under currentFile; startSaver ignores an empty name, so nothing is written before a
     * cache file is set.
     */
    private void saveIfChanged() {
        // Only save the map if it changed since the last save
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Static and given a context, so it uses no instance state. Null or empty keys are ignored;
     * apply updates the preferences in memory at once and writes them to disk in the background.
     */
    private static void markNotFound(Context context, String key) {
        if ((key != null) && (key.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // Remember that this cache file does not exist
                    editor.putBoolean(PREFERENCES_PREFIX_NOTFOUND + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts the saver service for the cache map under the specified filename
     * @param newMap the map to save
     * @param newFile the name under which to save the map
     */
    private void startSaver(String newFile, AudioCacheMap newMap) {
        // Skips empty names, a null map and a file whose save is already in flight. The intent
        // carries only the file name, while the map itself is placed in the static registry under
        // that name first; savingTime records the start for the SAVED handler.
        if (newFile != null && newFile.length() > 0 && newMap != null && !newFile.equals(savingFile)) {
            Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerMap(newFile, newMap);
            saveIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FILENAME", newFile);
            savingFile = newFile;
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }
    /** Filename we're currently saving */
    private String savingFile;
    /** Time at which the current save was started */
    private long savingTime;
    /** Filename we're currently loading */
    private String loadingFile;
    /**
     * Receiver for broadcasts from AudioCacheLoader
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Two kinds of load share these broadcasts: plain loads from startLoader, matched against
         * currentFile or loadingFile, and merge loads from mergeFrom, flagged MERGE_AND_DELETE,
         * which are never stored in loadingFile. Merge failures are silent apart from remembering
         * a missing file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.seltetra.radios.de.elsalvador.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    if (intent.getBooleanExtra("com.seltetra.radios.de.elsalvador.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded map into the current one and delete its file
                        boolean success = false;
                        // A merge of the current file itself is skipped, so its map is never
                        // combined with itself and its file is not deleted.
                        if ((filename.length() > 0) && !filename.equals(currentFile)) {
                            // The loaded map is looked up in the static registry; if none is
                            // stored under filename, nothing changes and no LOADED broadcast is
                            // sent.
                            AudioCacheMap newMap = findMap(filename);
                            if (newMap != null) {
                                newMap.deleteResultListener = mapListener;
                                newMap.statusListener = itemListener;
                                // merge is called on the loaded map with the current one, then the
                                // loaded map becomes cacheMap and is registered under currentFile,
                                // so the current file name now refers to it.
                                if ((newMap != cacheMap) && (cacheMap != null)) {
                                    newMap.merge(cacheMap);
                                }
                                cacheMap = newMap;
                                registerMap(currentFile, cacheMap);
                                File oldFile = getFileStreamPath(filename);
                                String oldPath = oldFile.getAbsolutePath();
                                if (oldFile.exists()) {
                                    // The deletion runs in the background and its result is
                                    // ignored; the existence check avoids starting a task for a
                                    // file that is already gone.
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                            // The result is ignored
                                        }
                                    });
                                    deleteTask.execute(new String[]{oldPath});
                                }
                                // Remember that the merged file no longer exists
                                markNotFound(AudioCacheService.this, filename);
                                // Remove the now unneeded map
                                if ((filename.length() > 0) && (cacheMaps != null)) {
                                    // Removing the entry under the merged file name leaves the
                                    // combined map reachable only under currentFile.
                                    cacheMaps.remove(filename);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // Marks the map changed so the next saveIfChanged writes the merged
                            // items into the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load result is applied only while its file is still current;
                        // results for a file switched away from are ignored.
                        if (filename.equals(currentFile)) {
                            // Runs setCurrentFile again with stillLoading true: if the registry
                            // now holds a map other than the placeholder registered when the load
                            // began, items recorded in the placeholder in the meantime are merged
                            // into it before it becomes cacheMap.
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            // Counts the load as a change, so a later saveIfChanged writes the map
                            // including any merged placeholder items.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.seltetra.radios.de.elsalvador.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.FILENAME");
                // Only the load still in flight is reported; a cancellation for another file is
                // ignored.
                if ((filename != null) && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.seltetra.radios.de.elsalvador.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // Requested file does not exist
                final String filename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.FILENAME");
                // For a merge the missing file is remembered so mergeFrom never requests it again;
                // for a plain load the failure is reported only when it is the load in flight.
                if (intent.getBooleanExtra("com.seltetra.radios.de.elsalvador.extra.MERGE_AND_DELETE", false)) {
                    // Don't try to merge this file again
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.seltetra.radios.de.elsalvador.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.FILENAME");
                // Errors of merge loads are dropped without a broadcast, and unlike FILE_NOT_FOUND
                // they are not remembered, so the merge can be tried again.
                if (!intent.getBooleanExtra("com.seltetra.radios.de.elsalvador.extra.MERGE_AND_DELETE", false)) {
                    if ((filename != null) && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Whether cache has changed since last save
     */
    private boolean hasUnsavedChanges() {
        // Both times start at 0, so a new instance reports no changes until an item status changes
        // or a load or merge completes; for example lastSaveTime 1000 and a change at 1500 gives
        // true.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Sets the current file, loading it as needed
     * @param newFile file to load (possibly an empty String)
     * @param stillLoading whether the current map is merged into an already registered map of the file
     */
    private void setCurrentFile(final String newFile, boolean stillLoading) {
        // Check for static cache of this file
        AudioCacheMap newMap = findMap(newFile);
        // With no map in memory a new placeholder becomes current and is registered under the name
        // at once, so items changed during the load are kept, then the loader starts; its LOADED
        // broadcast calls this method again with stillLoading true. The previous map is replaced
        // without a merge here.
        if (newMap == null) {
            // No cache in memory, load it
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = itemListener;
            AudioCacheService.registerMap(newFile, cacheMap);
            startLoader(newFile);
        } else {
            // Already cached, use it as is
            newMap.deleteResultListener = mapListener;
            newMap.statusListener = itemListener;
            // A merge happens only when stillLoading is true; setCacheFile passes false after
            // saving and registering the old map under its own name, so that map is simply
            // replaced.
            if (stillLoading && (cacheMap != null) && (newMap != cacheMap)) {
                newMap.merge(cacheMap);
            }
            cacheMap = newMap;
        }
        // Updated only after the map switch, so currentFile and cacheMap change together within
        // this call.
        currentFile = newFile;
    }

    /**
     * Number of downloads keeping the service in the foreground
     */
    private int activeDownloads;
    /**
     * Notification handler
     */
    private NotificationManager notificationManager;
    /**
     * Notification builder
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Builds or retrieves the progress builder
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so values set on it by one caller, such as content text or
        // progress, persist into later builds until overwritten; download resets the content text
        // to empty.
        if (notificationBuilder == null) {
            // On API 26 and newer the channel id must name the channel created in onCreate; on
            // older versions NotificationCompat ignores it.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_NOTIFICATIONS)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Local broadcast manager
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Broadcasts an error without a message
     */
    void broadcastError() {
        // Sent for failed loads, failed saves and downloader errors without a message; the intent
        // alone does not say which of these happened.
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.seltetra.radios.de.elsalvador.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Broadcasts an error with a message for the specified item
     */
    void broadcastErrorMessage(String key, String message) {
        // Uses the same action as broadcastError but fills ERROR_MESSAGE and names the item in
        // FILE.
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.seltetra.radios.de.elsalvador.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FILE", key);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Broadcast sent if the status of an item is changing
     */
    void broadcastStatusChange(String uri, CacheItem.CacheState state) {
        // state.name() sends the enum constant name as text; a null state throws
        // NullPointerException here.
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.seltetra.radios.de.elsalvador.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.STATUS", state.name());
        statusIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FILE", uri);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Broadcast sent when an item starts downloading
     */
    void broadcastDownloading(String uri, String path) {
        // All AudioCache broadcasts go through LocalBroadcastManager, so only receivers in this
        // process get them, and CATEGORY_DEFAULT is added to each of them.
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.seltetra.radios.de.elsalvador.AudioCache.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", uri);
        downloadingIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(downloadingIntent);
    }

    /**
     * Broadcast sent when an item was downloaded
     */
    void broadcastDownloaded(String uri, String path) {
        // Sent both for downloads recorded in the current map and, via the updater receiver, for
        // downloads recorded in another cache file.
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.seltetra.radios.de.elsalvador.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", uri);
        downloadedIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Broadcast sent if an item was deleted
     */
    void broadcastDeleted(String uri, String path) {
        // Sent for deletions started by delete below and for deletions reported by the map
        // listener.
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.seltetra.radios.de.elsalvador.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", uri);
        deletedIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Broadcast sent if a cache file was loaded
     */
    void broadcastLoaded(String loaded) {
        // Sent after a plain load of the current file and after a successful merge, with the
        // loaded file name in both cases.
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.seltetra.radios.de.elsalvador.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FILENAME", loaded);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Broadcast sent if a cache file was saved
     */
    void broadcastSaved(String saved) {
        // Sent only after a SAVED result for the file in savingFile.
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.seltetra.radios.de.elsalvador.AudioCache.broadcast.SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FILENAME", saved);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Broadcast sent if loading or saving a cache file was cancelled
     */
    void broadcastCancelled(String cancelled) {
        // Shared by cancelled loads and cancelled saves; only the file name tells them apart.
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.seltetra.radios.de.elsalvador.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FILENAME", cancelled);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Adds an item to the list of pending downloads
     * @param uri to add
     */
    private void addPendingDownload(String uri) {
        // The set is created lazily and may be null whenever nothing is pending; ArraySet keeps a
        // small set compact.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Returns if an item is pending download
     * @param uri to check
     * @return if item is pending download
     */
    boolean isPending(String uri) {
        // A null set or null URI yields false instead of throwing.
        return (pendingDownloads != null) && (uri != null) && pendingDownloads.contains(uri);
    }

    /**
     * Creates the broadcast manager first because every receiver registration and broadcast below
     * uses it, and initialises NetworkState before download and delete query it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Create the notification channel for API 26 and newer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance keeps the download notification silent; creating a channel that
            // already exists leaves the user's settings for it unchanged.
            NotificationChannel notificationChannel = new NotificationChannel(
                    AUDIO_CACHE_NOTIFICATIONS,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replace a missing or placeholder map
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Attached here because the field initializer of cacheMap runs before itemListener is
        // assigned.
        cacheMap.statusListener = itemListener;
        // Create broadcast receivers
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.seltetra.radios.de.elsalvador.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.seltetra.radios.de.elsalvador.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.seltetra.radios.de.elsalvador.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.seltetra.radios.de.elsalvador.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.seltetra.radios.de.elsalvador.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.seltetra.radios.de.elsalvador.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.seltetra.radios.de.elsalvador.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.seltetra.radios.de.elsalvador.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.seltetra.radios.de.elsalvador.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * START_NOT_STICKY asks the system not to recreate the service after killing it unless new
     * start requests are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.seltetra.radios.de.elsalvador.AudioCache.action.START")) {
            // Nothing to do, the service is just started
        } else if (action.equals("com.seltetra.radios.de.elsalvador.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing FILENAME falls back to currentFile. With ONLY_IF_CHANGED true
            // the save is skipped when nothing changed; when false or missing the map is always
            // saved, unless a save of that file is already in flight.
            String filename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) &&
                    (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }
            if (!intent.getBooleanExtra("com.seltetra.radios.de.elsalvador.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.seltetra.radios.de.elsalvador.AudioCache.action.LOAD_CACHE")) {
            // The same fallback to currentFile applies; startLoader then ignores an empty name and
            // a file already loading.
            String filename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) &&
                    (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }
            startLoader(filename);
        } else if (action.equals("com.seltetra.radios.de.elsalvador.AudioCache.action.SET_ITEM")) {
            // Not handled
        } else if (action.equals("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD")) {
            // Missing OVERWRITE and AUTOPLAY extras default to false and a missing AUTOPLAY_INTENT
            // to null.
            download(intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI"),
             intent.getBooleanExtra("com.seltetra.radios.de.elsalvador.extra.OVERWRITE", false),
             intent.getBooleanExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false),
             (PendingIntent) intent.getParcelableExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE")) {
            // The result of delete is not used for start requests; outcomes arrive only as
            // broadcasts.
            delete(intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Always saves the current map, whichever name is given.
     */
    private void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Starts a plain load: the intent has no MERGE_AND_DELETE flag, so results take the non-merge
     * paths of the loader receiver. A request for the file already loading is skipped until a
     * result clears loadingFile.
     */
    void startLoader(String newFile) {
        if ((newFile != null) && (newFile.length() > 0) && !newFile.equals(loadingFile)) {
            Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FILENAME", newFile);
            loadingFile = newFile;
            startService(loadIntent);
            // If this was a queued request, clear the queue marker
            if (newFile.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * Loads the specified cache file to merge it into the current map and delete it,
     * unless it is known not to exist or is the current file
     */
    public void mergeFrom(String filename) {
        // A null filename throws here. The not-found marker stays in the preferences, and nothing
        // here removes it, so once a name is marked it is never merged again. Merge loads do not
        // set loadingFile, so they can run alongside a plain load.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean(PREFERENCES_PREFIX_NOTFOUND + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFile)) {
                Intent mergeIntent = new Intent(this, AudioCacheLoader.class);
                mergeIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FILENAME", filename);
                mergeIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.MERGE_AND_DELETE", true);
                startService(mergeIntent);
            }
        }
    }

    /**
     * Switches to the specified cache file, saving the current one first
     */
    public void setCacheFile(String filename) {
        // Same name returns at once; with no current file the new one is adopted with stillLoading
        // true, so items recorded in the unnamed map are merged in; otherwise the current map is
        // registered and saved under its own name before the switch. After onDestroy, with
        // cacheMap null, it switches without saving.
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if ((currentFile == null) || (currentFile.length() <= 0)) {
                    setCurrentFile(filename, true);
                    return;
                }
                registerMap(currentFile, cacheMap);
                saveFile(currentFile);
            }
            setCurrentFile(filename, false);
        }
    }

    /**
     * Downloads the location unless it is already cached
     */
    public boolean download(String location) {
        // Downloads without overwriting, without autoplay and without a playback intent.
        return download(location, false, false, null);
    }

    /**
     * Makes a local copy of the specified URI available, downloading it in the background if needed
     *
     * @param uri remote location to use
     * @param overwrite whether to download again even if a local copy exists
     * @param autoPlay if true, playback will automatically start as soon as the file is available locally
     * @param autoPlayIntent intent sent to start playback once the file is available
     * @return if the item is available or its download was started
     */
    public boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {

        ////////////////////////////////////////////////////////////////////////////////////////
        // Check if already downloading
        ////////////////////////////////////////////////////////////////////////////////////////

        if (isPending(uri)) {
            // A pending URI returns before activeDownloads is touched, so a repeated request adds
            // no second count.
            return true;
        }

        // Every other call enters the foreground and counts one download first; each exit then
        // either calls releaseForeground or leaves the count for a terminal broadcast to release,
        // for example two URIs downloading give activeDownloads 2.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
            // isDownloaded alone is not enough; the local file must still exist, otherwise the
            // item is downloaded again.
            if (!overwrite && cacheMap.isDownloaded(uri)) {
                String localPath = cacheMap.getPath(uri);
                if (new File(localPath).exists()) {
                    // We have a cached file with this URI, let's use it!
                    cacheMap.setState(uri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.seltetra.radios.de.elsalvador.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", uri);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TO_PATH", localPath);
                    broadcastManager.sendBroadcast(intent);
                    releaseForeground();
                    return true;
                }
            }

            ////////////////////////////////////////////////////////////////////////////////////////
            // Not yet in cache, start fetching
            ////////////////////////////////////////////////////////////////////////////////////////

            if (NetworkState.isAvailable()) {
                cacheMap.setState(uri, CacheItem.CacheState.QUEUED);

                // Make sure the cache directory exists
                new File(cacheMap.getDirectory()).mkdirs();

                // A fresh path is created and stored in the map, and the downloader receives the
                // value read back from the map.
                String path = cacheMap.createPath(uri);
                cacheMap.setPath(uri, path);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TO_PATH", cacheMap.getPath(uri));
                downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", autoPlay);
                // Carries the cache file active now, so the receivers can tell whether the result
                // belongs to the current map or must go to AudioCacheUpdater after a file switch.
                downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.OVERWRITE", false);
                // Responses with an HTML content type are listed as unacceptable, so such a
                // response is not taken as the audio file.
                ArrayList<String> badMimeTypes = new ArrayList<>();
                badMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.seltetra.radios.de.elsalvador.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                startService(downloadIntent);
                // Added after starting the downloader; the DOWNLOADING broadcast adds the same URI
                // again, which the set ignores.
                addPendingDownload(uri);
                return true;
            }
        }
        // Reached for a null cacheMap, a null or empty URI, or no network, releasing the count
        // taken at the start.
        releaseForeground();
        return false;
    }

    /**
     * Unlike the receiver branches, releasing here does not save the map when the count reaches
     * zero.
     */
    private void releaseForeground() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request; the item state and the foreground
     * count are left to the CANCELLED handler.
     */
    public void cancelDownload(String location) {
        // Abort a queued or running download for the specified location
        if ((cacheMap != null) && (location != null) && (location.length() > 0)) {
            CacheItem.CacheState state = cacheMap.getState(location);
            if ((state == CacheItem.CacheState.QUEUED) ||
                    (state == CacheItem.CacheState.DOWNLOADING)) {
                final Intent cancelIntent = new Intent("com.seltetra.radios.de.elsalvador.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", location);
                cancelIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true once a downloaded item is found with a network available, before the
     * asynchronous file removal finishes; a failure is reported later as an ERROR broadcast.
     * Without a network, or for an item not marked downloaded, nothing changes and false is
     * returned.
     */
    public boolean delete(String location) {
        // Deletes the local copy of the location
        boolean success = false;
        if ((cacheMap != null) && (location != null) && (location.length() > 0)) {
            final boolean netOK = NetworkState.isAvailable();
            if (netOK && cacheMap.isDownloaded(location)) {
                final String path = cacheMap.getPath(location);
                if ((path != null) && (path.length() > 0)) {
                    final String key = location;
                    // A missing file is only marked not downloaded, synchronously and without a
                    // DELETED broadcast; an empty path changes nothing but still returns true.
                    if (new File(path).exists()) {
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    // Delete successful
                                    cacheMap.setDownloaded(key, false);
                                    cacheMap.setState(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(new String[]{path});
                    } else {
                        cacheMap.setDownloaded(key, false);
                        cacheMap.setState(key, CacheItem.CacheState.READY);
                    }
                }
                success = true;
            }
        }
        return success;
    }

    /**
     * Falls back to CacheItem.empty() once onDestroy has cleared the map.
     */
    public CacheItem getItem(final String key) {
        CacheItem item;
        if (cacheMap != null) {
            item = cacheMap.getItem(key);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * These lookups are null-safe: after onDestroy they answer false or an empty path.
     */
    public boolean contains(String key) {
        return (cacheMap != null) && cacheMap.contains(key);
    }

    public boolean isDownloaded(String key) {
        return (cacheMap != null) && cacheMap.isDownloaded(key);
    }

    public String getPath(String key) {
        return ((cacheMap != null) ? cacheMap.getPath(key) : "");
    }

    /**
     * Full path of a file of the cache, given its name (CacheItem.fileName)
     */
    public String getFilePath(String fileName) {
        // Uses the static cache directory, so the result does not depend on which cache file is
        // current.
        return new File(AudioCacheMap.getDirectory(), fileName).getPath();
    }

    /**
     * Receivers are unregistered before the final save, so the results of that save never reach
     * this instance. The listeners are then detached, so a map still held in the static registry
     * stops calling back into the destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteResultListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }
}
