/*
 * Runs playlist work one request at a time on the IntentService worker thread. A load request
 * reads a stored playlist file, rejects it if too old, builds a Playlist and hands it to
 * AudioService. An expand request builds a larger playlist from the current one plus four
 * string-array resources, and can then save it. A save request writes the current playlist to a
 * file. Each step records a PlaylistStatus in a field and in SharedPreferences through setStatus,
 * so the static query helpers can read progress from elsewhere; results go out as local
 * broadcasts, while cancel requests arrive on the main thread through onStartCommand and set
 * volatile fields the worker checks.
 */
package com.seltetra.radios.de.elsalvador;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 播放列表管理器服务
 * 管理播放列表文件（加载、保存、扩展等）的服务类
 */
public class Radio89277_PlaylistManager extends IntentService {

    /**
     * 播放列表管理器的动作和广播前缀
     */
    private static final String ACTION_PREFIX = "com.seltetra.radios.de.elsalvador.Radio89277.PlaylistManager.";

    /**
     * 意图附加数据的前缀
     */
    private static final String EXTRA_PREFIX = "com.seltetra.radios.de.elsalvador.PlaylistManager.";

    /**
     * 状态保存所用的 SharedPreferences 名称
     */
    private static final String PREFERENCES_NAME = "com.seltetra.radios.de.elsalvador.Radio89277.PlaylistManager";

    /**
     * 状态信息键值
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * 加载播放列表
     * 用于启动加载播放列表的操作
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    
    /**
     * 扩展播放列表
     * 用于启动扩展播放列表的操作
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * 保存播放列表
     * 用于启动保存播放列表的操作
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Cancel loading, expanding or saving a playlist
     * 取消加载、扩展或保存播放列表
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast sent by the PlaylistManager after having successfully loaded the playlist
     * 播放列表管理器成功加载播放列表后发送的广播
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast sent by the PlaylistManager when no playlist could be loaded
     * 播放列表管理器未能加载播放列表时发送的广播
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast sent by the PlaylistManager after having successfully expanded the playlist
     * 播放列表管理器成功扩展播放列表后发送的广播
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast sent by the PlaylistManager after having successfully saved the playlist
     * 播放列表管理器成功保存播放列表后发送的广播
     */
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast sent by the PlaylistManager in case of error (such as cannot load or expand)
     * 播放列表管理器发生错误（如无法加载或扩展）时发送的广播
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // broadcast extras
    /**
     * 播放列表文件名
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * 播放列表管理器状态
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * 播放列表ID
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // intent extras
    /**
     * 扩展后保存播放列表
     * Save the playlist after expanding it
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * 列表资源ID
     * Array resource id for the list of files names
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    /**
     * 列表资源ID
     * Array resource id for the list of track titles
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    /**
     * 列表资源ID
     * Array resource id for the list of track descriptions
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /**
     * 列表资源ID
     * Array resource id for the list of track types
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * 最大保存时间
     * Default max age for the saved playlist
     */
    private static final long MAX_PLAYLIST_AGE_MILLIS = DateUtils.DAY_IN_MILLIS;

    /**
     * 最大保存时间
     * Max age for the saved playlist
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";


    /**
     * 播放列表存储器
     * 表示存储在文件中的播放列表
     */
    private volatile Playlist.PlaylistLoader storage;

    /**
     * 播放列表扩展器
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * 播放列表
     * The current playlist
     */
    private static Playlist currentPlaylist;

    /**
     * 状态
     * The current status. Writes in shared preferences
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * 是否已取消
     */
    private volatile boolean cancelled;

    /**
     * A local broadcast manager
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;


    public Radio89277_PlaylistManager() {
        // The name is handed to IntentService, which uses it for its worker thread.
        super("Radio89277_PlaylistManager");
    }

    /**
     *创建加载播放列表的意图
     * @param context   上下文
     * @param filename  播放列表文件名
     * @return  加载播放列表的意图
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The intent names this service class explicitly, and its ACTION_LOAD action selects the
        // load branch of onHandleIntent.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio89277_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 max age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        // loadPlaylist compares the age only when maxAgeMillis is above zero, so the zero stored
        // above lets a file of any age load; leaving the extra out would give the one-day default
        // read in onHandleIntent.
        return intent;
    }

    /**
     * 加载播放列表
     * @param filename      播放列表文件名
     * @param maxAgeMillis  最大保存时间
     * @return  加载好的播放列表
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null when the load is stale, missing, cancelled or failed. Stale, missing and
        // failed set their own status; cancel leaves the status unchanged.
        Playlist playlist = null;
        // A fresh loader is made for every load and kept in the volatile field, so onStartCommand
        // and onDestroy can mark it cancelled while load runs on the worker thread.
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // Time is taken before the read, so the age is measured from when the request
                // started rather than after a slow load.
                final long now = System.currentTimeMillis();
                storage.load(this, filename);
                // On cancel, null is returned without touching the status; onHandleIntent then
                // sees storage.isCancelled() and records CANCELLED_LOADING itself.
                if (storage.isCancelled() || storage.hasFailed()) {
                    // cancelled or error
                    if (storage.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example with the one-day default of 86,400,000 ms: a file stamped 90,000,000 ms
                // before now gives age above the limit and is STALE; a stamp later than now gives
                // a negative age and is also STALE.
                if (maxAgeMillis > 0) {
                    final long age = now - storage.timestamp;
                    if ( (age < 0) || (age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                // The playlist is built only after the failure and age checks pass, and FRESH is
                // recorded only after it is built.
                playlist = storage.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Still null here when either exception was caught.
        return playlist;
    }

    /**
     *  读取播放列表管理器的状态
     * @param contextWrapper    上下文包装器
     * @return  保存的状态，没有保存时为 UNKNOWN
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Reads the same preferences file that setStatus writes, so any component can see the last
        // status, even after this service has stopped.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                PREFERENCES_NAME, MODE_PRIVATE);
        // The contains check means an absent key returns UNKNOWN without parsing; a stored string
        // that is not a PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
        if ( (preferences != null) && preferences.contains(STATUS_KEY))
        {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * 返回播放列表管理器的前缀
     * @return  播放列表管理器的前缀
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * 设置当前播放列表
     * @param playlist  播放列表
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the shared static playlist that EXPAND starts from and SAVE writes; no status
        // is set and nothing is broadcast.
        currentPlaylist = playlist;
    }

    /**
     * 保存播放列表到文件
     * @param playlist  播放列表
     * @param filename  播放列表文件名
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error
        // broadcast; broadcastError leaves out the filename extra when it is null.
        if ( (playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        else {
            // While the status is SAVING, onDestroy does not flag the loader as cancelled, so a
            // save in progress is left to finish.
            setStatus(PlaylistStatus.SAVING);
        }
        // The loader wraps the playlist for writing and replaces any loader left from an earlier
        // load, so onStartCommand now reaches this one.
        storage = new Playlist.PlaylistLoader(playlist);
        if (storage == null) return;

        try {
            storage.save(this, filename);
            // SAVED is recorded before the broadcast, so a receiver that calls readStatus already
            // sees it.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            // broadcastManager is set in onCreate, which runs before any intent is handled.
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * 设置播放列表管理器状态
     * @param status    新的播放列表管理器状态
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first because broadcastError and the not-loaded broadcast read it
        // to fill EXTRA_STATUS.
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences(
                PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // right after sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * 发送播放列表错误的广播
     * @param filename      播放列表文件名
     * @param playlistId    播放列表ID
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status always comes from the field, so callers must call setStatus before
        // broadcasting to report the right cause.
        intent.putExtra(EXTRA_STATUS, status.name());
        // A null filename or playlist id is left out rather than stored, so receivers see a
        // missing extra.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * 获取当前播放列表
     * @return  当前播放列表
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * 判断是否正在扩展播放列表
     * @param contextWrapper    上下文包装器
     * @return  true if expanding, false otherwise
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Based on the persisted status, so it reflects the last setStatus call of any service
        // instance.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * 判断是否正在加载或扩展播放列表
     * @param contextWrapper    上下文包装器
     * @return  true if loading or expanding, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // True for either in-progress state written by the load and expand branches.
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * 判断是否正在保存或扩展播放列表
     * @param contextWrapper    上下文包装器
     * @return  true if saving or expanding, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // SAVING is written by savePlaylist and the save branch, EXPANDING by the expand branch.
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }



    @Override
    public void onCreate() {
        super.onCreate();

        // All broadcasts from this service go through this local manager, so they are delivered
        // only inside the app process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running load is flagged cancelled unless the status is SAVING, so an in-progress save is
     * not cut short; a running or pending expansion is always cancelled.
     */
    @Override
    public void onDestroy() {
        // cancel work that is still running
        if ( (status != PlaylistStatus.SAVING) && (storage != null) &&
                (storage.isLoading() || storage.isSaving())) {
            storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ( (expander != null) &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * 处理播放列表管理器的请求
     * @param intent    意图
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored without any status change.
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is recorded before the filename check, so isLoadingOrExpanding turns
                // true at once, even if the filename then proves empty.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; intents from createLoadIntent
                // carry zero, which turns the age check off.
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLIS);
                if ( (filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a result: the onStartCommand flag or a cancelled
                    // loader or expander gives CANCELLED_LOADING even when a playlist was built.
                    if ( cancelled || ((storage != null) && storage.isCancelled()) || ((expander != null) && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            // AudioService receives the playlist before it becomes the current
                            // playlist and before listeners hear of it.
                            AudioService.onPlaylistLoaded(playlist);
                            // broadcast loaded intent
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here, later EXPAND and SAVE requests work on the playlist just
                            // loaded.
                            currentPlaylist = playlist;
                            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intentBroadcast);
                        }
                    }
                    else {
                        // The broadcast carries the status loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing loaded.
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                        intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intentBroadcast);
                    }
                }
                else {
                    // A null or empty filename is reported as ERROR_LOADING without reading any
                    // file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is recorded before any check, so isExpanding and isSavingOrExpanding
                // report it for the whole request.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistExpanded = null;
                // The source is copied into a local, so a setCurrentPlaylist call during expansion
                // does not change the playlist being expanded.
                final Playlist fromPlaylist = currentPlaylist;
                if (fromPlaylist != null) {
                    final String fromPlaylistId = fromPlaylist.id;
                    // An absent extra gives id 0, so all four resource ids must be supplied for
                    // the getStringArray calls below to find their arrays.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist still runs and reports ERROR_SAVING; an empty filename skips
                    // saving.
                    final boolean saveAfterExpanding = ((!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that came in before this point ends the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, fromPlaylist.id);
                        return;
                    }
                    else if (fromPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is kept in the volatile field before expanding, so
                            // onStartCommand or onDestroy can cancel it mid-run.
                            expander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.name);
                            if (expander != null) {

                                // The four arrays are passed to expand in this order: file names,
                                // titles, descriptions, track types.
                                final String[] filenames = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions = resources.getStringArray(descriptionsId);
                                final String[] trackTypes = resources.getStringArray(trackTypesId);

                                // Display metadata is copied from the source so the built playlist
                                // keeps them.
                                expander.title = fromPlaylist.title;
                                expander.category = fromPlaylist.category;

                                expander.description = fromPlaylist.description;
                                expander.imageUrl = fromPlaylist.imageUrl;
                                expander.ownerClassName = fromPlaylist.ownerClassName;

                                // expand fills the expander from the arrays and build returns the
                                // new playlist, null meaning failure below.
                                playlistExpanded = expander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // If the expander has been cancelled by the user, the status is
                    // cancelled rather than error.
                    if ( (expander != null) && expander.isCancelled() ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, fromPlaylistId);
                    }
                    else if (playlistExpanded != null) {
                        // EXPANDED is recorded before AudioService and listeners are told.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlistExpanded);
                        if (playlistExpanded != null) {
                            // broadcast expanded intent
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, so a later SAVE
                            // writes it.
                            currentPlaylist = playlistExpanded;
                            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
                            broadcastManager.sendBroadcast(intentBroadcast);
                        }
                        // save the playlist to file
                        if (saveAfterExpanding) {
                            // Saving runs after the expanded broadcast, so the final stored status
                            // becomes SAVED or ERROR_SAVING rather than EXPANDED.
                            savePlaylist(playlistExpanded, filename);
                        }
                    }
                    else {
                        // Reached when no cancel was seen but no playlist was built, for example
                        // when getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, fromPlaylistId);
                    }
                }
                else {
                    // With no current playlist there is no source id, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist records SAVING again on valid input, or ERROR_SAVING when the
                // current playlist or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // nothing to do: cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * 取消播放列表管理器的操作
     * @param intent    意图
     * @param flags     标志
     * @param startId   启动ID
     * @return  父类的返回值
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier request.
        if (intent != null) {
            // cancel any processing if the user requests cancellation through ACTION_CANCEL
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Read by the worker after its current step; nothing shown clears it.
                cancelled = true;
                if (storage != null) {
                    // The loader state is set directly, which its isCancelled check then reports.
                    storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the system to stop the service, which leads to onDestroy and its own cancel
                // checks.
                stopSelf();
            }
        }
        // The parent queues every intent, cancel included, for onHandleIntent; the cancel branch
        // there does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
